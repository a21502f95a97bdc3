/*
 * Stand-in for serp.util.Options, which no served serp jar holds: the
 * -key value options of a command line as properties.
 */
package serp.util;

import java.util.ArrayList;
import java.util.List;

public class Options
    extends TypedProperties
{
    /**
     * Set a property for each <code>-key value</code> pair of the given
     * arguments; a <code>-key</code> with no value after it is set to
     * <code>true</code>.
     *
     * @return the arguments that are not options
     */
    public String[] setFromCmdLine(String[] args)
    {
        List rem = new ArrayList();
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].startsWith("-") && args[i].length() > 1)
                setProperty(args[i].substring(1),
                    (i + 1 < args.length) ? args[++i] : "true");
            else
                rem.add(args[i]);
        }
        return (String[]) rem.toArray(new String[rem.size()]);
    }
}
