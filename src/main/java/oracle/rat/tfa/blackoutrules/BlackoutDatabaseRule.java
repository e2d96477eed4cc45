/*
 * Chooses which target name identifies a database-related resource and looks up its blackout
 * through BlackoutGenericRule.getBlackoutFor, always with the resource's hostname; resource kinds
 * it does not recognize yield null.
 */
package oracle.rat.tfa.blackoutrules;

import java.util.HashMap;

import oracle.rat.tfa.util.Blackout;

public class BlackoutDatabaseRule implements BlackoutGenericRule {

    public static Blackout.BlackoutInformation executeRule(String targetType,
            String resourceName, HashMap<String, String> resource) {
        
        String dbname = "";
        Blackout.BlackoutInformation blackout = null;
        
        // Prefers db_unique_name and falls back to db_name only when the unique name is missing or
        // empty.
        if (resource.get("db_unique_name") != null && !resource.get("db_unique_name").equals("")) {
            dbname = resource.get("db_unique_name");
        } else {
            dbname = resource.get("db_name");
        }
        
        switch (resourceName) {
        case "DATABASE":
        case "DB_TABLESPACE":
        case "PDB_TABLESPACE":
        case "DBBACKUP":
        case "DB_DATAGUARD":{
            blackout = BlackoutGenericRule.getBlackoutFor(targetType, dbname, resource.get("hostname"));
            break;
        }
        case "SERVICE":
            // Uses the second dot-separated part of the service name, so a service named
            // svc.orcl.example is looked up under orcl.
            blackout = BlackoutGenericRule.getBlackoutFor(targetType, resource.get("name").split("\\.")[1], resource.get("hostname"));
            break;
        case "PDB":
            blackout = BlackoutGenericRule.getBlackoutFor(targetType, resource.get("container_name"), resource.get("hostname"));
            break;
        default:
            blackout = null;
        }
        
        return blackout;
    }

}
