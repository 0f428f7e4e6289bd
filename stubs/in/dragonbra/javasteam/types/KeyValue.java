package in.dragonbra.javasteam.types;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for JavaSteam's KeyValues tree (app info); a missing child reads as an empty node. */
public class KeyValue {
    private final String name;
    private final String value;
    private final List<KeyValue> children = new ArrayList<>();

    public KeyValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public KeyValue get(String key) {
        for (KeyValue child : children) if (child.name.equalsIgnoreCase(key)) return child;
        return new KeyValue(key, null);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public List<KeyValue> getChildren() {
        return children;
    }
}
