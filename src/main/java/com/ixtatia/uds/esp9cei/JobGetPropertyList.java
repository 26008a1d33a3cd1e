/*
 * Builds the property list that the inherited property-list job reports. The list holds one entry,
 * itself a vector of strings. It begins with a read service name, a write service name and an
 * empty string, followed by structure paths of the Fahrtest coding.
 */
package com.ixtatia.uds.esp9cei;

import com.ixtatia.common.AbstractJobGetPropertyList;

import java.util.Vector;

public class JobGetPropertyList extends AbstractJobGetPropertyList {

  protected final Vector getProperties(){
    Vector results = new Vector();

    Vector pro_eol = new Vector();
    pro_eol.add("EOL_Fahrtest_Read");
    pro_eol.add("EOL_Fahrtest_Write");
    pro_eol.add("");

    // Each structure path is added twice in a row, so the seven paths give fourteen strings and
    // the inner vector holds seventeen entries in all.
    pro_eol.add("Fahrtest_Codierung_STRUCTURE.Alle_Axs_bezogene_Tests");
    pro_eol.add("Fahrtest_Codierung_STRUCTURE.Alle_Axs_bezogene_Tests");
    pro_eol.add("Fahrtest_Codierung_STRUCTURE.Alle_Ays_bezogene_Tests");
    pro_eol.add("Fahrtest_Codierung_STRUCTURE.Alle_Ays_bezogene_Tests");
    pro_eol.add("Fahrtest_Codierung_STRUCTURE.Alle_Yrs_bezogene_Tests");
    pro_eol.add("Fahrtest_Codierung_STRUCTURE.Alle_Yrs_bezogene_Tests");
    pro_eol.add("Fahrtest_Codierung_STRUCTURE.Alle_SAS_bezogene_Tests");
    pro_eol.add("Fahrtest_Codierung_STRUCTURE.Alle_SAS_bezogene_Tests");
    pro_eol.add("Fahrtest_Codierung_STRUCTURE.Alle_WSS_bezogene_Tests");
    pro_eol.add("Fahrtest_Codierung_STRUCTURE.Alle_WSS_bezogene_Tests");
    pro_eol.add("Fahrtest_Codierung_STRUCTURE.Alle_PS_bezogene_Tests");
    pro_eol.add("Fahrtest_Codierung_STRUCTURE.Alle_PS_bezogene_Tests");
    pro_eol.add("Fahrtest_Codierung_STRUCTURE.Timeout");
    pro_eol.add("Fahrtest_Codierung_STRUCTURE.Timeout");

    // The outer vector holds exactly this one group.
    results.add(pro_eol);

    return results;
  }


}
