package oracle.rat.tfa.type;

import java.util.List;

/**
 * A script of a component in components.xml, with its parameters.
 */
public class CollectionScript {

    private String path;
    private List<String> parameters;

    public void setPath(String path) {
        this.path = path;
    }

    public void setParameters(List<String> parameters) {
        this.parameters = parameters;
    }
}
