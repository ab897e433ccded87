package app.model;

public class CodeMessage {
    public CodeMessage(int original, int converted, String name) {
    }
};
