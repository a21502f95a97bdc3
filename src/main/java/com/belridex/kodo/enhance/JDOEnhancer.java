/*
 * Rewrites one class file in place so that the class implements PersistenceCapable, using ASM.
 * enhance checks the license key, then run reads the file, finds the class's ClassMetaData and
 * drives an ASM ClassReader through a JDOEnhancer into a ClassWriter. During that pass, visit adds
 * the interface, visitField records each field's access flags and visitMethod wraps every method
 * body in FieldAccess, which turns reads and writes of persistent fields into calls to static
 * jdoGet/jdoSet accessors. visitEnd then generates the jdo members from state gathered earlier in
 * the pass (_noArgs, _clinit, _access), so ASM's order of visit, fields, methods, then visitEnd is
 * relied on. The file is written back only when there is metadata or some field access was
 * replaced.
 */
package com.belridex.kodo.enhance;

import com.belridex.kodo.conf.JDOVersion;
import com.belridex.kodo.meta.ClassMetaData;
import com.belridex.kodo.meta.FieldMetaData;
import com.belridex.kodo.meta.JDOMetaDataParser;
import com.belridex.kodo.util.ObjectIds;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import serp.util.Localizer;

/**
 * The bytecode enhancer. It rewrites a class file in place so that the
 * class becomes <code>javax.jdo.spi.PersistenceCapable</code> as the JDO 1.0
 * binary compatibility contract describes, driven by the class's JDO
 * metadata ({@link ClassMetaData}): the <code>jdo*</code> fields and
 * methods, the registration with <code>JDOImplHelper</code> in the static
 * initializer, the reads and writes of persistent fields mediated by the
 * <code>StateManager</code>, and object id support for application
 * identity. The persistent fields are numbered in the order of the
 * metadata, after those of the persistence-capable superclass.
 *
 * <P>
 * A class without metadata is left as it is, unless it reads or writes the
 * persistent fields of other classes directly; those accesses are then
 * mediated as well. A class enhanced already is left as it is.
 * </P>
 */
public class JDOEnhancer
    extends ClassVisitor
    implements Opcodes
{
    /**
     * Internal names with slashes, as class files use them; the descriptor forms below are built
     * from them for field and method instructions.
     */
    private static final String PC = "javax/jdo/spi/PersistenceCapable";
    private static final String SM = "javax/jdo/spi/StateManager";
    private static final String PC_DESC = "L" + PC + ";";
    private static final String SM_DESC = "L" + SM + ";";
    /**
     * Start of the descriptor of state manager methods that take the instance and an absolute
     * field number; callers append the return type, e.g. READ + "Z" gives the descriptor of
     * isLoaded.
     */
    private static final String READ = "(" + PC_DESC + "I)";
    private static final String SUPPLIER = PC + "$ObjectIdFieldSupplier";
    private static final String CONSUMER = PC + "$ObjectIdFieldConsumer";
    /**
     * A field whose flag has neither bit set gets no jdoGet method, and FieldAccess leaves its
     * reads as plain GETFIELD instructions.
     */
    private static final int READS = PersistenceCapable.CHECK_READ
        | PersistenceCapable.MEDIATE_READ;

    // the type part of StateManager and key field method names, and the
    // primitive wrappers, by ASM type sort
    private static final String[] KINDS = { null, "Boolean", "Char", "Byte",
        "Short", "Int", "Float", "Long", "Double" };
    /**
     * Both arrays are indexed by Type.getSort(): index 0 is VOID (unused), 1 BOOLEAN up to 8
     * DOUBLE. For an int field the sort is 5, giving "Int" and "Integer". Callers only index them
     * after checking that the sort is at most Type.DOUBLE.
     */
    private static final String[] WRAPPERS = { null, "Boolean", "Character",
        "Byte", "Short", "Integer", "Float", "Long", "Double" };

    // field switch methods
    private static final int REPLACE = 0;
    /**
     * Selects the name, descriptor and access of the method addFieldSwitch generates.
     */
    private static final int PROVIDE = 1;
    private static final int COPY = 2;

    // key field copying methods
    private static final int TO = 0;
    /**
     * Selects which of the four key copying methods addKeyCopy generates; FROM is taken by the
     * default branch of its switch.
     */
    private static final int TO_SUPPLIER = 1;
    private static final int FROM_CONSUMER = 2;
    private static final int FROM = 3;

    /**
     * Gives the messages run prints about each class.
     */
    private static Localizer _loc = Localizer.forPackage (JDOEnhancer.class);

    /**
     * Null when the class has no metadata; then only field accesses are rewritten and no members
     * are added.
     */
    private final ClassMetaData _meta;
    /**
     * Loads the owners of field instructions in getManagedField, without initializing them.
     */
    private final ClassLoader _loader;
    // class name -> metadata, null for classes without
    private final Map _metas = new HashMap ();
    // field name -> access flags
    private final Map _access = new HashMap ();
    /**
     * The persistent fields this class declares, in metadata order; the field at index i has
     * absolute number jdoInheritedFieldCount + i at run time.
     */
    private FieldMetaData[] _fields = null;
    /**
     * Internal name of the class being visited, the owner of every generated field and method
     * instruction.
     */
    private String _name = null;
    /**
     * The direct superclass, called by the generated no-arg constructor and by the field switch
     * methods for inherited numbers.
     */
    private String _super = null;
    /**
     * Internal name of the persistence-capable superclass, or null when this class is the root of
     * its persistent hierarchy.
     */
    private String _pcSuper = null;
    private boolean _abstract = false;
    /**
     * Set while methods are visited and read in addMembers: whether the class already declares a
     * no-arg constructor.
     */
    private boolean _noArgs = false;
    /**
     * Whether the class already has a static initializer, so addMembers only adds one if not.
     */
    private boolean _clinit = false;
    /**
     * Set when FieldAccess replaces a field instruction; run uses it to decide whether a class
     * without metadata is rewritten.
     */
    private boolean _changed = false;

    /**
     * Made only by run, one per class file, because all the state fields above describe a single
     * class.
     */
    private JDOEnhancer (ClassVisitor cv, ClassMetaData meta,
        ClassLoader loader)
    {
        super (ASM9, cv);
        _meta = meta;
        _loader = loader;
    }

    /**
     * Enhance the class file <code>file</code> in place, after checking the
     * license key.
     *
     * @param file the class file
     * @param out where to report what was done to the class
     * @param licenseKey the license key
     * @param loader the loader of the class, its metadata and the classes
     * it uses
     * @param dropCache whether to forget the metadata read before
     */
    public static void enhance (String file, PrintStream out,
        String licenseKey, ClassLoader loader, boolean dropCache)
        throws ClassNotFoundException, IOException
    {
        // With true, an invalid key throws before any file is read or written.
        JDOVersion.checkValid (true, licenseKey);
        run (file, out, loader, dropCache);
    }

    /**
     * Enhance the class file <code>file</code> in place.
     *
     * @see #enhance
     */
    private static void run (String file, PrintStream out,
        final ClassLoader loader, boolean dropCache)
        throws ClassNotFoundException, IOException
    {
        // Dropping the caches makes metadata be read again, which matters when the same loader
        // sees changed metadata between runs.
        if (dropCache)
            dropCaches ();

        ClassReader reader;
        InputStream in = new FileInputStream (file);
        try
        {
            // The whole class is read before the stream closes; the same file is overwritten
            // later, so reading must finish first.
            reader = new ClassReader (in);
        }
        finally
        {
            in.close ();
        }

        // ASM gives the internal name with slashes; Class.forName needs the dotted binary name.
        String name = reader.getClassName ().replace ('/', '.');
        // Only the interfaces this class file lists directly are checked.
        if (Arrays.asList (reader.getInterfaces ()).contains (PC))
        {
            out.println (_loc.get ("enhanced-already", name));
            return;
        }

        // Loaded with initialize false so the class's static initializer does not run; a null
        // result means the class has no metadata.
        ClassMetaData meta = ClassMetaData.getInstance
            (Class.forName (name, false, loader));
        // COMPUTE_FRAMES makes ASM compute stack map frames and max stack and locals for all code,
        // original and generated; getClassLoader is overridden so the common superclass lookups
        // this needs go through the given loader.
        ClassWriter writer = new ClassWriter (ClassWriter.COMPUTE_FRAMES)
        {
            protected ClassLoader getClassLoader ()
            {
                return loader;
            }
        };
        JDOEnhancer enhancer = new JDOEnhancer (writer, meta, loader);
        // SKIP_FRAMES drops the old frames, which the inserted code would make stale; accept calls
        // visit, visitField, visitMethod and visitEnd on the enhancer in that order.
        reader.accept (enhancer, ClassReader.SKIP_FRAMES);
        // Without metadata and without any replaced field access, the writer's output is dropped
        // and the file stays as it was.
        if (meta == null && !enhancer._changed)
        {
            out.println (_loc.get ("no-meta", name));
            return;
        }

        // Opening the stream truncates the file, which is then filled with the rewritten class.
        OutputStream os = new FileOutputStream (file);
        try
        {
            os.write (writer.toByteArray ());
        }
        finally
        {
            os.close ();
        }
        // "aware" reports a class only rewritten for its accesses to other classes' persistent
        // fields.
        out.println (_loc.get ((meta == null) ? "aware" : "enhanced", name));
    }

    /**
     * Forget the metadata read so far.
     */
    static void dropCaches ()
    {
        ClassMetaData.dropCache ();
        ObjectIds.dropCache ();
        JDOMetaDataParser.dropCache ();
    }

    public void visit (int version, int access, String name, String sig,
        String superName, String[] interfaces)
    {
        // The first callback of the pass; the names and flags recorded here are used by every
        // later callback.
        _name = name;
        _super = superName;
        _abstract = (access & ACC_ABSTRACT) != 0;
        // Caches this class's own metadata, null or not, so getManagedField does not load the
        // class again for its own fields.
        _metas.put (name, _meta);
        if (_meta != null)
        {
            _fields = _meta.getDeclaredFields ();
            // A null superclass marks the root; _pcSuper then stays null and addMembers adds the
            // instance fields and root members.
            Class sup = _meta.getPersistenceCapableSuperclass ();
            if (sup != null)
                _pcSuper = Type.getInternalName (sup);

            // A new array is built because the interface array has fixed length; the interface is
            // added only when there is metadata.
            String[] ifaces = new String[interfaces.length + 1];
            System.arraycopy (interfaces, 0, ifaces, 0, interfaces.length);
            ifaces[interfaces.length] = PC;
            interfaces = ifaces;

            // class constants need 1.5 class files
            if ((version & 0xFFFF) < V1_5)
                version = V1_5;
        }
        // The version passed on may have been raised; the low 16 bits of ASM's version hold the
        // major version, e.g. a 1.4 class file becomes a 1.5 one.
        super.visit (version, access, name, sig, superName, interfaces);
    }

    public FieldVisitor visitField (int access, String name, String desc,
        String sig, Object value)
    {
        // addAccessors takes the visibility bits of each persistent field from this map, so every
        // metadata field needs an entry from this class file.
        _access.put (name, new Integer (access));
        return super.visitField (access, name, desc, sig, value);
    }

    public MethodVisitor visitMethod (int access, String name, String desc,
        String sig, String[] exceptions)
    {
        // Every original method body passes through FieldAccess; generated methods are written to
        // cv directly and bypass it, so their own direct field reads and writes stay direct.
        final MethodVisitor code = new FieldAccess (super.visitMethod (access,
            name, desc, sig, exceptions));
        // The class then keeps its own no-arg constructor, which registration and jdoNewInstance
        // call.
        if ("<init>".equals (name) && "()V".equals (desc))
            _noArgs = true;
        // Without metadata, or for any method but the static initializer, only field accesses are
        // rewritten.
        if (_meta == null || !"<clinit>".equals (name))
            return code;

        // set the jdo statics first, and register before returning
        _clinit = true;
        // Chain of visitors: this wrapper, then FieldAccess (code), then the writer; the jdo
        // statics are written with PUTSTATIC, which FieldAccess passes through.
        return new MethodVisitor (ASM9, code)
        {
            public void visitCode ()
            {
                super.visitCode ();
                // The jdo statics are set at entry, before the original static code, so that code
                // and the registration at each return see them.
                initStatics (code);
            }

            public void visitInsn (int opcode)
            {
                // A static initializer may have several return points; each one gets the
                // registration call. A path that ends by throwing does not register.
                if (opcode == RETURN)
                    register (code);
                super.visitInsn (opcode);
            }
        };
    }

    public void visitEnd ()
    {
        // Members are added after all original members are visited, so _noArgs and _clinit are
        // final by now.
        if (_meta != null)
            addMembers ();
        super.visitEnd ();
    }

    /**
     * Return the metadata of the persistent field <code>name</code> as seen
     * from the class <code>owner</code>, or null if it is not one.
     */
    private FieldMetaData getManagedField (String owner, String name)
    {
        // On a cache miss the owner is loaded once, without initialization; classes without
        // metadata are cached as null so they are not loaded again.
        if (!_metas.containsKey (owner))
        {
            try
            {
                _metas.put (owner, ClassMetaData.getInstance (Class.forName
                    (owner.replace ('/', '.'), false, _loader)));
            }
            catch (ClassNotFoundException cnfe)
            {
                // Visitor callbacks cannot throw checked exceptions, so the failure becomes an
                // error.
                throw new NoClassDefFoundError (cnfe.getMessage ());
            }
        }
        ClassMetaData meta = (ClassMetaData) _metas.get (owner);
        return (meta == null) ? null : meta.getField (name);
    }

    /**
     * Replaces the reads and writes of persistent fields by calls to their
     * static <code>jdoGet</code> and <code>jdoSet</code> methods.
     */
    private class FieldAccess
        extends MethodVisitor
    {
        public FieldAccess (MethodVisitor mv)
        {
            super (ASM9, mv);
        }

        public void visitFieldInsn (int opcode, String owner, String name,
            String desc)
        {
            // Only instance field instructions can be replaced; GETSTATIC and PUTSTATIC always
            // pass through.
            FieldMetaData fmd = (opcode == GETFIELD || opcode == PUTFIELD)
                ? getManagedField (owner, name) : null;
            // Reads of fields with neither read bit stay direct, matching addAccessors, which
            // makes jdoGet only for fields with a read bit; writes of persistent fields are always
            // replaced, since every one has a jdoSet.
            if (fmd == null || (opcode == GETFIELD
                && (fmd.getFieldFlag () & READS) == 0))
            {
                super.visitFieldInsn (opcode, owner, name, desc);
                return;
            }

            // The accessors live in the class whose metadata declares the field, which can differ
            // from the owner named in the instruction, e.g. a subclass.
            String decl = Type.getInternalName (fmd.getOwner ().
                getDescribedType ());
            // The stack shape is kept: GETFIELD's instance becomes the static call's argument and
            // its result takes the field's place; PUTFIELD's instance and value become the two
            // arguments of jdoSet.
            if (opcode == GETFIELD)
                super.visitMethodInsn (INVOKESTATIC, decl, "jdoGet" + name,
                    "(L" + decl + ";)" + desc, false);
            else
                super.visitMethodInsn (INVOKESTATIC, decl, "jdoSet" + name,
                    "(L" + decl + ";" + desc + ")V", false);
            // run writes a class without metadata back only if this flag is set.
            _changed = true;
        }
    }

    ///////////////////////
    // Generated members //
    ///////////////////////

    private void addMembers ()
    {
        // Only the root declares the two instance fields; generated code in subclasses reaches
        // them through _name, and field resolution finds the inherited ones.
        if (_pcSuper == null)
        {
            cv.visitField (ACC_PROTECTED | ACC_TRANSIENT, "jdoStateManager",
                SM_DESC, null, null);
            cv.visitField (ACC_PROTECTED | ACC_TRANSIENT, "jdoFlags", "B",
                null, null);
        }
        // Each persistent class has its own private copies of these statics, set in the static
        // initializer.
        int statics = ACC_PRIVATE | ACC_STATIC | ACC_FINAL;
        cv.visitField (statics, "jdoFieldNames", "[Ljava/lang/String;", null,
            null);
        cv.visitField (statics, "jdoFieldTypes", "[Ljava/lang/Class;", null,
            null);
        cv.visitField (statics, "jdoFieldFlags", "[B", null, null);
        cv.visitField (statics, "jdoPersistenceCapableSuperclass",
            "Ljava/lang/Class;", null, null);
        cv.visitField (statics, "jdoInheritedFieldCount", "I", null, null);

        MethodVisitor mv;
        // Without a static initializer, one is generated that only sets the statics and registers.
        if (!_clinit)
        {
            mv = method (ACC_STATIC, "<clinit>", "()V");
            initStatics (mv);
            register (mv);
            end (mv, RETURN);
        }
        // register and jdoNewInstance create instances through a no-arg constructor; the generated
        // one calls the direct superclass's no-arg constructor.
        if (!_noArgs)
        {
            mv = method (ACC_PROTECTED, "<init>", "()V");
            mv.visitVarInsn (ALOAD, 0);
            mv.visitMethodInsn (INVOKESPECIAL, _super, "<init>", "()V", false);
            end (mv, RETURN);
        }

        // Returns inherited plus own field counts; a subclass calls it to set its
        // jdoInheritedFieldCount. Example: a root with 3 fields returns 3, a subclass with 2
        // fields returns 5 and numbers its fields 3 and 4.
        mv = method (ACC_PROTECTED | ACC_STATIC, "jdoGetManagedFieldCount",
            "()I");
        mv.visitFieldInsn (GETSTATIC, _name, "jdoInheritedFieldCount", "I");
        mv.visitFieldInsn (GETSTATIC, _name, "jdoFieldNames",
            "[Ljava/lang/String;");
        mv.visitInsn (ARRAYLENGTH);
        mv.visitInsn (IADD);
        end (mv, IRETURN);

        for (int i = 0; i < _fields.length; i++)
            addAccessors (_fields[i], i);
        addFieldSwitch (REPLACE);
        addFieldSwitch (PROVIDE);
        addFieldSwitch (COPY);

        // jdoCopyFields(other, numbers): other is cast to this class into local 3, which throws
        // ClassCastException for other types, then both objects must share one non-null state
        // manager before each listed field is copied.
        mv = method (ACC_PUBLIC, "jdoCopyFields", "(Ljava/lang/Object;[I)V");
        mv.visitVarInsn (ALOAD, 1);
        mv.visitTypeInsn (CHECKCAST, _name);
        mv.visitVarInsn (ASTORE, 3);
        mv.visitVarInsn (ALOAD, 3);
        mv.visitFieldInsn (GETFIELD, _name, "jdoStateManager", SM_DESC);
        loadStateManager (mv);
        Label same = new Label ();
        // Compares other's state manager, pushed first, with this instance's.
        mv.visitJumpInsn (IF_ACMPEQ, same);
        fail (mv, "java/lang/IllegalArgumentException", "jdoStateManager");
        mv.visitLabel (same);
        loadStateManager (mv);
        Label managed = new Label ();
        mv.visitJumpInsn (IFNONNULL, managed);
        fail (mv, "java/lang/IllegalStateException", "jdoStateManager");
        mv.visitLabel (managed);
        // The loop in forEach keeps its index in local 4, clear of locals 0 to 3 used here.
        forEach (mv, 2, "jdoCopyField", "(L" + _name + ";I)V", 3);
        end (mv, RETURN);

        // Pass 0 makes jdoNewInstance(StateManager); pass 1 makes the overload that also takes an
        // object id and copies its key fields into the new instance.
        for (int i = 0; i < 2; i++)
        {
            mv = method (ACC_PUBLIC, "jdoNewInstance", "(" + SM_DESC
                + ((i == 0) ? "" : "Ljava/lang/Object;") + ")" + PC_DESC);
            // An abstract class cannot be instantiated, so both overloads only throw; end gets -1
            // because the throw already ends the code.
            if (_abstract)
            {
                fail (mv, "javax/jdo/JDOFatalInternalException", null);
                end (mv, -1);
                continue;
            }
            mv.visitTypeInsn (NEW, _name);
            mv.visitInsn (DUP);
            mv.visitMethodInsn (INVOKESPECIAL, _name, "<init>", "()V", false);
            mv.visitVarInsn (ASTORE, 3);
            mv.visitVarInsn (ALOAD, 3);
            // jdoFlags becomes 1; since it is nonzero, jdoSet's IFNE test and jdoGet's IFGT test
            // both send accesses to the state manager.
            mv.visitInsn (ICONST_1);
            mv.visitFieldInsn (PUTFIELD, _name, "jdoFlags", "B");
            mv.visitVarInsn (ALOAD, 3);
            mv.visitVarInsn (ALOAD, 1);
            mv.visitFieldInsn (PUTFIELD, _name, "jdoStateManager", SM_DESC);
            if (i == 1)
            {
                mv.visitVarInsn (ALOAD, 3);
                mv.visitVarInsn (ALOAD, 2);
                // jdoCopyKeyFieldsFromObjectId(Object) is generated in the root only; the virtual
                // call on _name finds it there.
                mv.visitMethodInsn (INVOKEVIRTUAL, _name,
                    "jdoCopyKeyFieldsFromObjectId", "(Ljava/lang/Object;)V",
                    false);
            }
            mv.visitVarInsn (ALOAD, 3);
            end (mv, ARETURN);
        }

        // Subclasses inherit the root members and must not declare them again.
        if (_pcSuper == null)
            addRootMembers ();
    }

    /**
     * The members only the least-derived persistent class declares.
     */
    private void addRootMembers ()
    {
        // Both loops call the per-field method virtually, so the most derived class's switch
        // receives each number and hands inherited numbers upward.
        MethodVisitor mv = method (ACC_PUBLIC, "jdoProvideFields", "([I)V");
        forEach (mv, 1, "jdoProvideField", "(I)V", -1);
        end (mv, RETURN);
        mv = method (ACC_PUBLIC, "jdoReplaceFields", "([I)V");
        forEach (mv, 1, "jdoReplaceField", "(I)V", -1);
        end (mv, RETURN);

        // With a current state manager, it decides the replacement through
        // replacingStateManager(this, new) and its result is stored; without one, JDOImplHelper
        // checks the new manager before it is stored and jdoFlags is set to 1.
        mv = method (ACC_PUBLIC | ACC_SYNCHRONIZED, "jdoReplaceStateManager",
            "(" + SM_DESC + ")V");
        Label none = new Label ();
        loadStateManager (mv);
        mv.visitJumpInsn (IFNULL, none);
        mv.visitVarInsn (ALOAD, 0);
        loadStateManager (mv);
        mv.visitVarInsn (ALOAD, 0);
        mv.visitVarInsn (ALOAD, 1);
        mv.visitMethodInsn (INVOKEINTERFACE, SM, "replacingStateManager",
            "(" + PC_DESC + SM_DESC + ")" + SM_DESC, true);
        mv.visitFieldInsn (PUTFIELD, _name, "jdoStateManager", SM_DESC);
        mv.visitInsn (RETURN);
        mv.visitLabel (none);
        mv.visitVarInsn (ALOAD, 1);
        mv.visitMethodInsn (INVOKESTATIC, "javax/jdo/spi/JDOImplHelper",
            "checkAuthorizedStateManager", "(" + SM_DESC + ")V", false);
        mv.visitVarInsn (ALOAD, 0);
        mv.visitVarInsn (ALOAD, 1);
        mv.visitFieldInsn (PUTFIELD, _name, "jdoStateManager", SM_DESC);
        mv.visitVarInsn (ALOAD, 0);
        mv.visitInsn (ICONST_1);
        mv.visitFieldInsn (PUTFIELD, _name, "jdoFlags", "B");
        end (mv, RETURN);

        // Without a state manager the flags are left as they are.
        mv = method (ACC_PUBLIC, "jdoReplaceFlags", "()V");
        none = new Label ();
        loadStateManager (mv);
        mv.visitJumpInsn (IFNULL, none);
        mv.visitVarInsn (ALOAD, 0);
        loadStateManager (mv);
        mv.visitVarInsn (ALOAD, 0);
        mv.visitMethodInsn (INVOKEINTERFACE, SM, "replacingFlags",
            "(" + PC_DESC + ")B", true);
        mv.visitFieldInsn (PUTFIELD, _name, "jdoFlags", "B");
        mv.visitLabel (none);
        end (mv, RETURN);

        // Example: jdoIsDirty becomes a call of isDirty(this) on the state manager, and returns
        // false without one.
        delegate ("jdoGetPersistenceManager",
            "()Ljavax/jdo/PersistenceManager;");
        delegate ("jdoGetObjectId", "()Ljava/lang/Object;");
        delegate ("jdoGetTransactionalObjectId", "()Ljava/lang/Object;");
        delegate ("jdoIsDirty", "()Z");
        delegate ("jdoIsTransactional", "()Z");
        delegate ("jdoIsPersistent", "()Z");
        delegate ("jdoIsNew", "()Z");
        delegate ("jdoIsDeleted", "()Z");
        // The only delegated method with an argument: the field name is passed on after the
        // instance; without a state manager it does nothing.
        delegate ("jdoMakeDirty", "(Ljava/lang/String;)V");

        // JDO 2 members
        mv = method (ACC_PUBLIC, "jdoGetVersion", "()Ljava/lang/Object;");
        // Both methods always throw JDOUnsupportedOptionException.
        fail (mv, "javax/jdo/JDOUnsupportedOptionException", null);
        end (mv, -1);
        mv = method (ACC_PUBLIC, "jdoIsDetached", "()Z");
        fail (mv, "javax/jdo/JDOUnsupportedOptionException", null);
        end (mv, -1);
        mv = method (ACC_PUBLIC, "jdoNewObjectIdInstance",
            "(Ljava/lang/Object;)Ljava/lang/Object;");
        // The argument is cast to String and passed to the String overload, so any other argument
        // type throws ClassCastException.
        mv.visitVarInsn (ALOAD, 0);
        mv.visitVarInsn (ALOAD, 1);
        mv.visitTypeInsn (CHECKCAST, "java/lang/String");
        mv.visitMethodInsn (INVOKEVIRTUAL, _name, "jdoNewObjectIdInstance",
            "(Ljava/lang/String;)Ljava/lang/Object;", false);
        end (mv, ARETURN);

        // identity
        Class idCls = (_meta.getIdentityType () == ClassMetaData.ID_APPLICATION)
            ? _meta.getObjectIdClass () : null;
        // Null unless the class uses application identity; the generated id methods then return
        // null and the key copies do nothing.
        String id = (idCls == null) ? null : Type.getInternalName (idCls);
        // Pass 0 makes the no-arg method, pass 1 the String one; each calls the id class
        // constructor with the same arguments.
        for (int i = 0; i < 2; i++)
        {
            String arg = (i == 0) ? "" : "Ljava/lang/String;";
            mv = method (ACC_PUBLIC, "jdoNewObjectIdInstance", "(" + arg
                + ")Ljava/lang/Object;");
            if (id == null)
                mv.visitInsn (ACONST_NULL);
            else
            {
                mv.visitTypeInsn (NEW, id);
                mv.visitInsn (DUP);
                if (i == 1)
                    mv.visitVarInsn (ALOAD, 1);
                mv.visitMethodInsn (INVOKESPECIAL, id, "<init>", "(" + arg
                    + ")V", false);
            }
            end (mv, ARETURN);
        }
        // Four key copying methods, only in the root; they copy only the key fields this class
        // declares.
        addKeyCopy (TO, "jdoCopyKeyFieldsToObjectId", "(Ljava/lang/Object;)V",
            idCls);
        addKeyCopy (TO_SUPPLIER, "jdoCopyKeyFieldsToObjectId", "(L" + SUPPLIER
            + ";Ljava/lang/Object;)V", idCls);
        addKeyCopy (FROM_CONSUMER, "jdoCopyKeyFieldsFromObjectId", "(L"
            + CONSUMER + ";Ljava/lang/Object;)V", idCls);
        addKeyCopy (FROM, "jdoCopyKeyFieldsFromObjectId",
            "(Ljava/lang/Object;)V", idCls);
    }

    /**
     * Set the static jdo fields of the class.
     */
    private void initStatics (MethodVisitor mv)
    {
        // Each array is built on the stack: length, new array, then for each element DUP, index,
        // value and store; the array left on the stack is stored into its static.
        push (mv, _fields.length);
        mv.visitTypeInsn (ANEWARRAY, "java/lang/String");
        for (int i = 0; i < _fields.length; i++)
        {
            mv.visitInsn (DUP);
            push (mv, i);
            mv.visitLdcInsn (_fields[i].getName ());
            mv.visitInsn (AASTORE);
        }
        mv.visitFieldInsn (PUTSTATIC, _name, "jdoFieldNames",
            "[Ljava/lang/String;");

        push (mv, _fields.length);
        mv.visitTypeInsn (ANEWARRAY, "java/lang/Class");
        Type type;
        for (int i = 0; i < _fields.length; i++)
        {
            mv.visitInsn (DUP);
            push (mv, i);
            type = Type.getType (_fields[i].getType ());
            // LDC cannot load a primitive class, so primitives use the wrapper's TYPE field, e.g.
            // an int field loads Integer.TYPE; other types use a class constant, which needs the
            // 1.5 class file set in visit.
            if (type.getSort () <= Type.DOUBLE)
                mv.visitFieldInsn (GETSTATIC, "java/lang/"
                    + WRAPPERS[type.getSort ()], "TYPE", "Ljava/lang/Class;");
            else
                mv.visitLdcInsn (type);
            mv.visitInsn (AASTORE);
        }
        mv.visitFieldInsn (PUTSTATIC, _name, "jdoFieldTypes",
            "[Ljava/lang/Class;");

        push (mv, _fields.length);
        // BASTORE keeps the low 8 bits of each pushed flag.
        mv.visitIntInsn (NEWARRAY, T_BYTE);
        for (int i = 0; i < _fields.length; i++)
        {
            mv.visitInsn (DUP);
            push (mv, i);
            push (mv, _fields[i].getFieldFlag ());
            mv.visitInsn (BASTORE);
        }
        mv.visitFieldInsn (PUTSTATIC, _name, "jdoFieldFlags", "[B");

        // Root: no superclass and an inherited count of 0. Otherwise the superclass's
        // jdoGetManagedFieldCount gives the count; either value stays on the stack for the store
        // below.
        if (_pcSuper == null)
        {
            mv.visitInsn (ACONST_NULL);
            mv.visitFieldInsn (PUTSTATIC, _name,
                "jdoPersistenceCapableSuperclass", "Ljava/lang/Class;");
            mv.visitInsn (ICONST_0);
        }
        else
        {
            mv.visitLdcInsn (Type.getObjectType (_pcSuper));
            mv.visitFieldInsn (PUTSTATIC, _name,
                "jdoPersistenceCapableSuperclass", "Ljava/lang/Class;");
            mv.visitMethodInsn (INVOKESTATIC, _pcSuper,
                "jdoGetManagedFieldCount", "()I", false);
        }
        mv.visitFieldInsn (PUTSTATIC, _name, "jdoInheritedFieldCount", "I");
    }

    /**
     * Register the class with <code>JDOImplHelper</code>.
     */
    private void register (MethodVisitor mv)
    {
        // Pushes the six arguments of registerClass in order: the class, names, types, flags,
        // persistence-capable superclass and an instance.
        mv.visitLdcInsn (Type.getObjectType (_name));
        mv.visitFieldInsn (GETSTATIC, _name, "jdoFieldNames",
            "[Ljava/lang/String;");
        mv.visitFieldInsn (GETSTATIC, _name, "jdoFieldTypes",
            "[Ljava/lang/Class;");
        mv.visitFieldInsn (GETSTATIC, _name, "jdoFieldFlags", "[B");
        mv.visitFieldInsn (GETSTATIC, _name,
            "jdoPersistenceCapableSuperclass", "Ljava/lang/Class;");
        // Abstract classes pass no instance; others pass one made with the no-arg constructor that
        // addMembers guarantees.
        if (_abstract)
            mv.visitInsn (ACONST_NULL);
        else
        {
            mv.visitTypeInsn (NEW, _name);
            mv.visitInsn (DUP);
            mv.visitMethodInsn (INVOKESPECIAL, _name, "<init>", "()V", false);
        }
        mv.visitMethodInsn (INVOKESTATIC, "javax/jdo/spi/JDOImplHelper",
            "registerClass", "(Ljava/lang/Class;[Ljava/lang/String;"
            + "[Ljava/lang/Class;[BLjava/lang/Class;" + PC_DESC + ")V", false);
    }

    /**
     * Add the static <code>jdoGet</code> method of a field that has its
     * reads mediated, and the <code>jdoSet</code> method.
     */
    private void addAccessors (FieldMetaData fmd, int index)
    {
        String name = fmd.getName ();
        Type type = Type.getType (fmd.getType ());
        String desc = type.getDescriptor ();
        int flags = fmd.getFieldFlag ();
        // The accessors are static and take the instance as their first argument; they keep the
        // field's own public, protected or private bit, and package access if it has none.
        int access = ACC_STATIC | ACC_FINAL | (((Integer) _access.get (name)).
            intValue () & (ACC_PUBLIC | ACC_PROTECTED | ACC_PRIVATE));

        MethodVisitor mv;
        Label plain;
        if ((flags & READS) != 0)
        {
            mv = method (access, "jdoGet" + name, "(L" + _name + ";)" + desc);
            // With CHECK_READ, the field is read directly unless jdoFlags is greater than 0; e.g.
            // 0 reads directly, 1 goes on. Without a state manager it is read directly too.
            plain = checkFlags (mv, flags, PersistenceCapable.CHECK_READ,
                IFGT, type, name, true);
            loadStateManager (mv);
            mv.visitVarInsn (ALOAD, 0);
            fieldNumber (mv, index);
            // A loaded field is read directly; otherwise the state manager is given the current
            // value and returns the one to use.
            mv.visitMethodInsn (INVOKEINTERFACE, SM, "isLoaded", READ + "Z",
                true);
            mv.visitJumpInsn (IFNE, plain);
            loadStateManager (mv);
            mv.visitVarInsn (ALOAD, 0);
            fieldNumber (mv, index);
            mv.visitVarInsn (ALOAD, 0);
            mv.visitFieldInsn (GETFIELD, _name, name, desc);
            // E.g. an int field calls getIntField with descriptor (PersistenceCapable, int, int)
            // returning int; String and Object fields use getStringField and getObjectField.
            mv.visitMethodInsn (INVOKEINTERFACE, SM, "get" + kind (type)
                + "Field", "(" + PC_DESC + "I" + sm (type) + ")" + sm (type),
                true);
            // getObjectField returns Object, so the value is cast to the field's type before
            // returning.
            cast (mv, type);
            mv.visitInsn (type.getOpcode (IRETURN));
            mv.visitLabel (plain);
            access (mv, type, name, true);
            end (mv, -1);
        }

        mv = method (access, "jdoSet" + name, "(L" + _name + ";" + desc
            + ")V");
        // With CHECK_WRITE, the field is written directly only when jdoFlags is 0; any other value
        // goes to the state manager, as does any field without the bit when a state manager is
        // set.
        plain = checkFlags (mv, flags, PersistenceCapable.CHECK_WRITE, IFNE,
            type, name, false);
        loadStateManager (mv);
        mv.visitVarInsn (ALOAD, 0);
        fieldNumber (mv, index);
        mv.visitVarInsn (ALOAD, 0);
        mv.visitFieldInsn (GETFIELD, _name, name, desc);
        // Local 1 is the new value; getOpcode picks the load instruction for its type, e.g. LLOAD
        // for a long.
        mv.visitVarInsn (type.getOpcode (ILOAD), 1);
        mv.visitMethodInsn (INVOKEINTERFACE, SM, "set" + kind (type) + "Field",
            "(" + PC_DESC + "I" + sm (type) + sm (type) + ")V", true);
        // The mediated path returns without storing the field itself; the new value goes only to
        // setXField.
        mv.visitInsn (RETURN);
        mv.visitLabel (plain);
        access (mv, type, name, false);
        end (mv, -1);
    }

    /**
     * Begin an accessor: with the given check flag, the field is accessed
     * directly unless the jdoFlags jump by <code>jump</code>; then, with no
     * state manager, the field is accessed directly too.
     *
     * @return the label of the direct access
     */
    private Label checkFlags (MethodVisitor mv, int flags, int check,
        int jump, Type type, String name, boolean get)
    {
        // Without the check bit no flags test is emitted and only the state manager test below
        // remains.
        if ((flags & check) != 0)
        {
            Label mediate = new Label ();
            mv.visitVarInsn (ALOAD, 0);
            mv.visitFieldInsn (GETFIELD, _name, "jdoFlags", "B");
            // The jump skips the direct access when the flags meet the condition; the fall-through
            // accesses the field and returns.
            mv.visitJumpInsn (jump, mediate);
            access (mv, type, name, get);
            mv.visitLabel (mediate);
        }
        Label plain = new Label ();
        loadStateManager (mv);
        // The caller places the returned label where the direct access is emitted.
        mv.visitJumpInsn (IFNULL, plain);
        return plain;
    }

    /**
     * Read or write the field of the accessor's argument and return.
     */
    private void access (MethodVisitor mv, Type type, String name,
        boolean get)
    {
        // In the static accessors local 0 is the instance argument.
        mv.visitVarInsn (ALOAD, 0);
        if (get)
        {
            mv.visitFieldInsn (GETFIELD, _name, name, type.getDescriptor ());
            mv.visitInsn (type.getOpcode (IRETURN));
        }
        else
        {
            mv.visitVarInsn (type.getOpcode (ILOAD), 1);
            mv.visitFieldInsn (PUTFIELD, _name, name, type.getDescriptor ());
            mv.visitInsn (RETURN);
        }
    }

    /**
     * Add <code>jdoReplaceField</code>, <code>jdoProvideField</code> or
     * <code>jdoCopyField</code>: a switch on the field number that hands
     * the inherited fields to the superclass.
     */
    private void addFieldSwitch (int op)
    {
        String name = (op == REPLACE) ? "jdoReplaceField"
            : (op == PROVIDE) ? "jdoProvideField" : "jdoCopyField";
        String desc = (op == COPY) ? "(L" + _name + ";I)V" : "(I)V";
        // The copy method takes another instance of this class before the number, so the number is
        // in local 2 rather than local 1.
        MethodVisitor mv = method ((op == COPY) ? ACC_PROTECTED | ACC_FINAL
            : ACC_PUBLIC, name, desc);
        int num = (op == COPY) ? 2 : 1;
        // Replace and provide need a state manager; the copy method relies on jdoCopyFields having
        // checked it.
        if (op != COPY)
        {
            Label ok = new Label ();
            loadStateManager (mv);
            mv.visitJumpInsn (IFNONNULL, ok);
            fail (mv, "java/lang/IllegalStateException", "jdoStateManager");
            mv.visitLabel (ok);
        }

        // the number relative to this class's fields
        Label own = new Label ();
        // Local 3 holds the number relative to this class. Example: with 3 inherited fields,
        // number 4 gives 1, selecting _fields[1]; number 1 gives -2 and goes to the superclass.
        mv.visitVarInsn (ILOAD, num);
        mv.visitFieldInsn (GETSTATIC, _name, "jdoInheritedFieldCount", "I");
        mv.visitInsn (ISUB);
        mv.visitVarInsn (ISTORE, 3);
        mv.visitVarInsn (ILOAD, 3);
        mv.visitJumpInsn (IFGE, own);
        // In the root a negative relative number is invalid; otherwise the superclass's method
        // gets the absolute number and subtracts its own inherited count.
        if (_pcSuper == null)
            fail (mv, "java/lang/IllegalArgumentException", "fieldNumber");
        else
        {
            mv.visitVarInsn (ALOAD, 0);
            if (op == COPY)
                mv.visitVarInsn (ALOAD, 1);
            mv.visitVarInsn (ILOAD, num);
            mv.visitMethodInsn (INVOKESPECIAL, _super, name, (op == COPY)
                ? "(L" + _pcSuper + ";I)V" : desc, false);
            mv.visitInsn (RETURN);
        }

        mv.visitLabel (own);
        Label dflt = new Label ();
        Label[] cases = new Label[_fields.length];
        for (int i = 0; i < cases.length; i++)
            cases[i] = new Label ();
        // Numbers past this class's fields take the default and throw; with no own fields no
        // switch is emitted and every own number reaches the throw.
        if (cases.length > 0)
        {
            mv.visitVarInsn (ILOAD, 3);
            mv.visitTableSwitchInsn (0, cases.length - 1, dflt, cases);
        }

        Type type;
        String fname;
        for (int i = 0; i < cases.length; i++)
        {
            mv.visitLabel (cases[i]);
            type = Type.getType (_fields[i].getType ());
            fname = _fields[i].getName ();
            // Hands the field's value to providedXField with the absolute number.
            if (op == PROVIDE)
            {
                loadStateManager (mv);
                mv.visitVarInsn (ALOAD, 0);
                mv.visitVarInsn (ILOAD, num);
                mv.visitVarInsn (ALOAD, 0);
                mv.visitFieldInsn (GETFIELD, _name, fname,
                    type.getDescriptor ());
                mv.visitMethodInsn (INVOKEINTERFACE, SM, "provided"
                    + kind (type) + "Field", "(" + PC_DESC + "I" + sm (type)
                    + ")V", true);
            }
            else
            {
                mv.visitVarInsn (ALOAD, 0);
                // Replace stores the value replacingXField returns; copy stores the same field of
                // the other instance in local 1.
                if (op == REPLACE)
                {
                    loadStateManager (mv);
                    mv.visitVarInsn (ALOAD, 0);
                    mv.visitVarInsn (ILOAD, num);
                    mv.visitMethodInsn (INVOKEINTERFACE, SM, "replacing"
                        + kind (type) + "Field", READ + sm (type), true);
                    cast (mv, type);
                }
                else
                {
                    mv.visitVarInsn (ALOAD, 1);
                    mv.visitFieldInsn (GETFIELD, _name, fname,
                        type.getDescriptor ());
                }
                mv.visitFieldInsn (PUTFIELD, _name, fname,
                    type.getDescriptor ());
            }
            mv.visitInsn (RETURN);
        }
        mv.visitLabel (dflt);
        fail (mv, "java/lang/IllegalArgumentException", "fieldNumber");
        end (mv, -1);
    }

    /**
     * Add a method copying the primary key fields to or from an object id,
     * or from a supplier, or to a consumer. Without application identity
     * it does nothing.
     */
    private void addKeyCopy (int op, String name, String desc, Class idCls)
    {
        // Without application identity the method body is just a return.
        MethodVisitor mv = method ((op == FROM) ? ACC_PROTECTED : ACC_PUBLIC,
            name, desc);
        if (idCls != null)
        {
            String id = Type.getInternalName (idCls);
            // The object id is local 1 in the plain variants and local 2 in the supplier and
            // consumer ones, whose first argument is the supplier or consumer; it is cast into
            // local 3.
            mv.visitVarInsn (ALOAD, (op == TO || op == FROM) ? 1 : 2);
            mv.visitTypeInsn (CHECKCAST, id);
            mv.visitVarInsn (ASTORE, 3);

            Type type;
            String fname;
            String idDesc;
            for (int i = 0; i < _fields.length; i++)
            {
                // Only key fields this class declares are copied.
                if (!_fields[i].isPrimaryKey ())
                    continue;
                type = Type.getType (_fields[i].getType ());
                fname = _fields[i].getName ();
                try
                {
                    // The id class must have a public field of the same name; its own type gives
                    // the descriptor for the id side, which can differ from the persistent field's
                    // type.
                    idDesc = Type.getDescriptor (idCls.getField (fname).
                        getType ());
                }
                catch (NoSuchFieldException nsfe)
                {
                    throw new NoSuchFieldError (fname);
                }

                switch (op)
                {
                    case TO:
                        mv.visitVarInsn (ALOAD, 3);
                        mv.visitVarInsn (ALOAD, 0);
                        mv.visitFieldInsn (GETFIELD, _name, fname,
                            type.getDescriptor ());
                        // Copies this instance's field into the id field.
                        mv.visitFieldInsn (PUTFIELD, id, fname, idDesc);
                        break;
                    case TO_SUPPLIER:
                        // The supplier's fetchXField result is cast and stored into the id field.
                        mv.visitVarInsn (ALOAD, 3);
                        mv.visitVarInsn (ALOAD, 1);
                        push (mv, i);
                        mv.visitMethodInsn (INVOKEINTERFACE, SUPPLIER, "fetch"
                            + kind (type) + "Field", "(I)" + sm (type), true);
                        cast (mv, type);
                        mv.visitFieldInsn (PUTFIELD, id, fname, idDesc);
                        break;
                    case FROM_CONSUMER:
                        // The id field's value is cast and handed to the consumer's storeXField.
                        mv.visitVarInsn (ALOAD, 1);
                        push (mv, i);
                        mv.visitVarInsn (ALOAD, 3);
                        mv.visitFieldInsn (GETFIELD, id, fname, idDesc);
                        cast (mv, type);
                        mv.visitMethodInsn (INVOKEINTERFACE, CONSUMER, "store"
                            + kind (type) + "Field", "(I" + sm (type) + ")V",
                            true);
                        break;
                    default:
                        // FROM: the id field's value is cast and stored into this instance's
                        // field.
                        mv.visitVarInsn (ALOAD, 0);
                        mv.visitVarInsn (ALOAD, 3);
                        mv.visitFieldInsn (GETFIELD, id, fname, idDesc);
                        cast (mv, type);
                        mv.visitFieldInsn (PUTFIELD, _name, fname,
                            type.getDescriptor ());
                }
            }
        }
        end (mv, RETURN);
    }

    /**
     * Add a method that hands the call on to the state manager's method
     * of the same name without <code>jdo</code>, with this instance as
     * first argument; without state manager it returns false or null.
     */
    private void delegate (String name, String desc)
    {
        // The state manager method name drops "jdo" and lowers the next letter: jdoIsDirty becomes
        // isDirty; its descriptor inserts PersistenceCapable before the original arguments, e.g.
        // "()Z" becomes "(Ljavax/jdo/spi/PersistenceCapable;)Z".
        MethodVisitor mv = method (ACC_PUBLIC, name, desc);
        Type ret = Type.getReturnType (desc);
        Label none = new Label ();
        loadStateManager (mv);
        mv.visitJumpInsn (IFNULL, none);
        loadStateManager (mv);
        mv.visitVarInsn (ALOAD, 0);
        // A descriptor starting "(L" has one reference argument, the String of jdoMakeDirty,
        // loaded from local 1.
        if (desc.startsWith ("(L"))
            mv.visitVarInsn (ALOAD, 1);
        mv.visitMethodInsn (INVOKEINTERFACE, SM, Character.toLowerCase
            (name.charAt (3)) + name.substring (4), "(" + PC_DESC
            + desc.substring (1), true);
        mv.visitInsn (ret.getOpcode (IRETURN));
        mv.visitLabel (none);
        // Without a state manager: false for boolean results, null for references, nothing for
        // void; end adds the matching return instruction.
        if (ret.getSort () == Type.BOOLEAN)
            mv.visitInsn (ICONST_0);
        else if (ret.getSort () != Type.VOID)
            mv.visitInsn (ACONST_NULL);
        end (mv, ret.getOpcode (IRETURN));
    }

    /**
     * Call <code>method</code> on this instance for each field number of
     * the int array in local <code>array</code>, after the object in local
     * <code>other</code> if it is not -1.
     */
    private void forEach (MethodVisitor mv, int array, String method,
        String desc, int other)
    {
        // Local 4 is the index; the jump to the test first means an empty array makes no call.
        Label top = new Label ();
        Label test = new Label ();
        mv.visitInsn (ICONST_0);
        mv.visitVarInsn (ISTORE, 4);
        mv.visitJumpInsn (GOTO, test);
        mv.visitLabel (top);
        mv.visitVarInsn (ALOAD, 0);
        if (other != -1)
            mv.visitVarInsn (ALOAD, other);
        mv.visitVarInsn (ALOAD, array);
        mv.visitVarInsn (ILOAD, 4);
        mv.visitInsn (IALOAD);
        mv.visitMethodInsn (INVOKEVIRTUAL, _name, method, desc, false);
        mv.visitIincInsn (4, 1);
        mv.visitLabel (test);
        mv.visitVarInsn (ILOAD, 4);
        mv.visitVarInsn (ALOAD, array);
        mv.visitInsn (ARRAYLENGTH);
        mv.visitJumpInsn (IF_ICMPLT, top);
    }

    //////////////////
    // Code helpers //
    //////////////////

    private MethodVisitor method (int access, String name, String desc)
    {
        // Written to cv, the next visitor, so generated code bypasses FieldAccess.
        MethodVisitor mv = cv.visitMethod (access, name, desc, null, null);
        mv.visitCode ();
        return mv;
    }

    /**
     * End a method with the given return opcode, or none if it is -1.
     */
    private static void end (MethodVisitor mv, int opcode)
    {
        if (opcode != -1)
            mv.visitInsn (opcode);
        // The values are ignored, since COMPUTE_FRAMES makes the writer compute them; -1 is for
        // bodies that already end in a throw or return.
        mv.visitMaxs (0, 0);
        mv.visitEnd ();
    }

    /**
     * Throw a new exception of the given class with the given message, if
     * not null.
     */
    private static void fail (MethodVisitor mv, String cls, String msg)
    {
        // With a null message the no-arg constructor is called.
        mv.visitTypeInsn (NEW, cls);
        mv.visitInsn (DUP);
        if (msg != null)
            mv.visitLdcInsn (msg);
        mv.visitMethodInsn (INVOKESPECIAL, cls, "<init>", (msg == null)
            ? "()V" : "(Ljava/lang/String;)V", false);
        mv.visitInsn (ATHROW);
    }

    private void loadStateManager (MethodVisitor mv)
    {
        mv.visitVarInsn (ALOAD, 0);
        // Local 0 is this in instance methods and the instance argument in the static accessors.
        mv.visitFieldInsn (GETFIELD, _name, "jdoStateManager", SM_DESC);
    }

    /**
     * Push the absolute number of the field at the given index among the
     * fields this class declares.
     */
    private void fieldNumber (MethodVisitor mv, int index)
    {
        // The inherited count is known only when the class initializes, so the absolute number is
        // computed at run time.
        mv.visitFieldInsn (GETSTATIC, _name, "jdoInheritedFieldCount", "I");
        push (mv, index);
        mv.visitInsn (IADD);
    }

    private static void push (MethodVisitor mv, int value)
    {
        // Every value is pushed as an int constant, including the byte field flags.
        mv.visitLdcInsn (new Integer (value));
    }

    /**
     * The type part of the state manager's methods for a field type.
     */
    private static String kind (Type type)
    {
        // Example: int gives "Int", String gives "String", any other reference or array gives
        // "Object".
        if (type.getSort () <= Type.DOUBLE)
            return KINDS[type.getSort ()];
        return ("java/lang/String".equals (type.getInternalName ()))
            ? "String" : "Object";
    }

    /**
     * The type descriptor the state manager's methods use for a field type.
     */
    private static String sm (Type type)
    {
        // Example: a long field uses "J", a String field its own type, and any other reference
        // "Ljava/lang/Object;".
        String kind = kind (type);
        if ("Object".equals (kind))
            return "Ljava/lang/Object;";
        return ("String".equals (kind)) ? "Ljava/lang/String;"
            : type.getDescriptor ();
    }

    /**
     * Cast the reference on the stack to the given field type.
     */
    private static void cast (MethodVisitor mv, Type type)
    {
        // Sorts from ARRAY up are arrays and objects; primitives and Object need no cast, while
        // arrays use their descriptor as the cast's type name.
        if (type.getSort () >= Type.ARRAY
            && !"java/lang/Object".equals (type.getInternalName ()))
            mv.visitTypeInsn (CHECKCAST, type.getInternalName ());
    }
}
