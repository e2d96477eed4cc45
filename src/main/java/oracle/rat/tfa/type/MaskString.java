package oracle.rat.tfa.type;

/**
 * An entry of mask_strings.xml: a string and what it is replaced with.
 */
public class MaskString {

    private String original;
    private String replacement;

    public void setOriginal(String original) {
        this.original = original;
    }

    public String getOriginal() {
        return original;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    public String getReplacement() {
        return replacement;
    }
}
