package rule;

public class Fields
{
    /** @jdo:persistence-modifier persistent */
    private static transient int _staticTagged;
    /** @jdo:persistence-modifier persistent */
    private final int _finalTagged = 1;
    /** @jdo:default-fetch-group true */
    private transient int _otherTag;
    /** @jdo:persistence-modifier persistent */
    private transient int _tagged;
    private volatile int _plain;
}
