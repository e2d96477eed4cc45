package oracle.rat.tfa.type;

import java.util.List;

/**
 * A mapping of directory_patterns.xml: a directory path regex and the
 * components of the directories it matches.
 */
public class DirectoryPattern {

    private String dirPathPattern;
    private boolean collectAll = false;
    private List<Component> components;

    public void setDirPathPattern(String dirPathPattern) {
        this.dirPathPattern = dirPathPattern;
    }

    public String getDirPathPattern() {
        return dirPathPattern;
    }

    public void setCollectAll(boolean collectAll) {
        this.collectAll = collectAll;
    }

    public boolean isCollectAll() {
        return collectAll;
    }

    public void setComponents(List<Component> components) {
        this.components = components;
    }

    public List<Component> getComponents() {
        return components;
    }
}
