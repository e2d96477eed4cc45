/*
 * Folds a list of collections into one, mutating and returning the first non-null collection in
 * the list. Each step concatenates ids and descriptions and unions the parts. The first
 * collection's alias and duration are kept.
 */
package oracle.rat.tfa.autosrdcs;

import java.util.Iterator;
import java.util.List;

public class SrdcMergeManager {
	
    /**
     * A null side yields the other side unchanged; otherwise col1 is changed in place, and for ids
     * "a" and "b" the resulting id is "a,b".
     */
    private static SrdcCollection merge(SrdcCollection col1, SrdcCollection col2){

        if(col1 == null) {
            return col2;
        }else if(col2 ==null) {
            return col1;
        }else{
            col1.setId(col1.getId()+","+col2.getId());
            col1.setDescription(col1.getDescription()+"\n"+col1.DESC_TABS+col2.getDescription());
            
            // Differing clusterwide values, such as "no" and "yes" or "" and "no", become "yes";
            // equal values stay as they are.
            if(!col1.getClusterwide().equals(col2.getClusterwide())){
                col1.setClusterwide("yes");
            }
            col2.getCommands().forEach(cmd -> col1.addCommand(cmd));

            col2.getUserInputs().forEach(input -> col1.addUserInput(input));
            col2.getComponents().forEach(comp -> col1.addComponent(comp));
             
            col2.getFilterFiles().getFilterPatterns().forEach(pattern -> col1.getFilterFiles().addFilterPattern(pattern));
            col2.getFilterFiles().getExcludePatterns().forEach(pattern -> col1.getFilterFiles().addExcludePattern(pattern));
            col2.getOnEvents().forEach(onevent -> col1.addOnEvent(onevent));
            return col1;
        }
    }

    public static SrdcCollection merge(List<SrdcCollection> cols){
        SrdcCollection test = null;
        // An empty list returns null, and null entries are passed over because merge returns the
        // accumulator unchanged when its second argument is null.
        Iterator<SrdcCollection> iter = cols.iterator();
        
        while(iter.hasNext()){
            test = SrdcMergeManager.merge(test, iter.next());
        }

        // When both NOCHMOS and CHMOS end up among the components, NOCHMOS is dropped.
        if(test != null && test.getComponents()!=null && test.getComponents().contains("NOCHMOS") && test.getComponents().contains("CHMOS")){
            test.getComponents().remove("NOCHMOS");
        }
		return test;
    }
    
	
}
