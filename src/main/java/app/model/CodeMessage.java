package app.model;

public class CodeMessage {
    public CodeMessage(int original, int converted, String name) {
        this.original = original;
        this.converted = converted;
        this.name = name;
    }

    public int getOriginal() { return this.original; }
    public int getConverted() { return this.converted; }
    public String getName() { return this.name; }

    private final int original;
    private final int converted;
    private final String name;
};
