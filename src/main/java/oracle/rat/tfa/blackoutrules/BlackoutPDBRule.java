/*
 * Looks up blackouts for pluggable database resources under a composite target name of the form
 * <pdb>_CDBNAME_<container>, built differently for services, PDB tablespaces and PDBs; other
 * resource kinds yield null.
 */
package oracle.rat.tfa.blackoutrules;

import java.util.HashMap;

import oracle.rat.tfa.util.Blackout;

public class BlackoutPDBRule implements BlackoutGenericRule {
	public static Blackout.BlackoutInformation executeRule(String targetType,
			String resourceName, HashMap<String, String> resource) {
		
		Blackout.BlackoutInformation blackout = null;
		
		switch (resourceName) {
		case "SERVICE":{
			// For a service named svc.orcl with pluggable_database PDB1, the target becomes
			// PDB1_CDBNAME_orcl.
			String service = resource.get("name").split("\\.")[1];
			String cdb = resource.get("pluggable_database") + "_CDBNAME_" + service;
			blackout = BlackoutGenericRule.getBlackoutFor(targetType, cdb, resource.get("hostname"));
			break;
		}
		case "PDB_TABLESPACE":{
			String cdb = resource.get("pdb_name") + "_CDBNAME_" + resource.get("db_unique_name");
			blackout = BlackoutGenericRule.getBlackoutFor(targetType, cdb, resource.get("hostname"));
			break;
		}
		case "PDB":{
			String pdbname = resource.get("name") + "_CDBNAME_" + resource.get("container_name");
			blackout = BlackoutGenericRule.getBlackoutFor(targetType, pdbname, resource.get("hostname"));
			break;
		}
		default:
			blackout = null;
		}
		
		return blackout;
	}
}
