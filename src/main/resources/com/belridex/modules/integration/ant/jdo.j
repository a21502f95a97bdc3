<?xml version="1.0" encoding="UTF-8"?>
<jdo>
  <package name="<XDtPackage:packageName/>">
    <class name="<XDtJdo:innerClassName/>"><XDtField:forAllFields superclasses="false"><XDtJdo:ifIsPersistentField>
      <field name="<XDtField:fieldName/>"/></XDtJdo:ifIsPersistentField></XDtField:forAllFields>
    </class>
  </package>
</jdo>
