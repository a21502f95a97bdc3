package shop;

/** Not persistent. */
public class Helper
{
    private String _text;
}
