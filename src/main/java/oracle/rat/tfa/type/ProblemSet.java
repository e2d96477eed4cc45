package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;

/**
 * A problem set of problemset.xml and the ids of the tasks it runs.
 */
public class ProblemSet {

    private String id;
    private String description;
    private List<String> taskIds = new ArrayList<String>();

    public ProblemSet(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public void setTaskIds(List<String> taskIds) {
        this.taskIds = taskIds;
    }

    public List<String> getTaskIds() {
        return taskIds;
    }
}
