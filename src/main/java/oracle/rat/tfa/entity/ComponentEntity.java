/*
 * Stores one monitored component together with the host it belongs to and an ordered map from
 * subcomponent names to files. Callers build it, add subcomponents, then call store(), which
 * writes it through its primary index without an explicit transaction.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.rat.tfa.db.DataAccessor.ComponentEntityDA;
import oracle.rat.tfa.util.Output;

/**
 * Entity class for components being monitored
 *
 */
@Entity(version=1)
public class ComponentEntity {

    /**
     * Assigned from the "ID" sequence when an entity with id 0 is put. Each new object gets a
     * fresh key, so repeated stores of new objects never overwrite each other.
     */
    @PrimaryKey(sequence="ID")
    private long                            id;

    /**
     * Many entities may share one component value, so a lookup by component can return several
     * records, for example one per host.
     */
    @SecondaryKey(relate = Relationship.MANY_TO_ONE)
    private String                          component;

    /**
     * LinkedHashMap keeps insertion order, but the map constructor and setSubComponent swap in the
     * caller's map, whose own ordering then applies.
     */
    private Map<String, String>             subComponents    = new LinkedHashMap<String, String>();

    private String                          host;

    public ComponentEntity() { }

    public ComponentEntity(String component, String host) {
        this.component = component;
        this.host = host;
    }

    public ComponentEntity(String component, Map<String, String> subComponents) {
        this.component = component;
        this.subComponents = subComponents;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getComponent() {
        return component;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void setSubComponent(Map<String, String> subComponents) {
        this.subComponents = subComponents;
    }

    public Map<String, String> getSubComponents() {
        return subComponents;
    }

    /**
     * Replaces the file already mapped to comp, if there is one.
     */
    public void addSubComponent(String comp, String file) {
        subComponents.put(comp, file);
    }

    public void addAllSubcomponent(Map<String, String> subComponents) {
        this.subComponents.putAll(subComponents);
    }

    public void store() {
        ComponentEntityDA cda = new ComponentEntityDA();
        cda.pIdx.put(this);
    }
    
    public void display() {
        Output.print("Component: "+this.getComponent());
        Output.print("SubComponent: "+this.getSubComponents());
    }

    public String toString() {
        return component;
    }
}
