/*
 * Supports confirming and deleting a balance list group. validate looks up the group by id for the
 * user and puts an error message into the flash map if none is found. deleteGroup then removes
 * that cached group and clears the Group sorting property of the balances table. The static
 * helpers build option lists of all the user's groups, keyed by id as a string, with the tenant
 * name appended when the user belongs to more than one tenant.
 */
package models;

import controllers.util.SortingHandler;

import de.businesslogics.banking.database.vo.CmValueGroup;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import play.i18n.Messages;
import play.libs.Scala;

import scala.Tuple2;
import scala.Tuple3;
import scala.collection.immutable.Seq;

import views.Utils;

/**
 * Form used for delete confirmation for Balance List Groups
 */
public class DeleteBalancelistGroupForm {

    public int groupId;

    /**
     * Set only by validate and read by deleteGroup, so validate must run first and find the group.
     */
    private CmValueGroup group;

    public Map<String, String> validate(Map<String, String> flash, User user, Messages messages) {
        group = CmValueGroup.findById(groupId, user);
        if(group == null) {
            flash.put("error", messages.at("balancelists.error.noSuchGroup"));
        }

        return flash;
    }

    public String deleteGroup(final User user) {
        String name = group.getName();
        CmValueGroup.delete(group);
        // Resets the stored Group setting for the balances table to null, so it no longer refers
        // to the group just deleted.
        new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES2).setProperty("Group", null);
        return name;
    }

    public static Seq<Tuple2<String, String>> getGroupOptions(User user) {
        List<Tuple2<String, String>> toReturn = new ArrayList<>();
        List<CmValueGroup> allGroups = CmValueGroup.findAll(user);

        for(CmValueGroup f : allGroups) {
            String name = f.getName();

            // show the the tenants name, if more than one tenant exists
            if(user.getTenants().size() > 1) {
                name = name + " (" + f.getTenant().getName() + ")";
            }

            toReturn.add(new Tuple2(f.getId().toString(), Utils.addZWNJ(name)));
        }

        return Scala.toSeq(toReturn);
    }

    /**
     * Builds the same entries as getGroupOptions, plus the group's tenant id as a third string, so
     * each option can be matched to its tenant.
     */
    public static Seq<Tuple3<String, String, String>> getGroupOptionsWithTenant(User user) {
        List<Tuple3<String, String, String>> toReturn = new ArrayList<>();
        List<CmValueGroup> allGroups = CmValueGroup.findAll(user);

        for(CmValueGroup f : allGroups) {
            String name = f.getName();

            // show the the tenants name, if more than one tenant exists
            if(user.getTenants().size() > 1) {
                name = name + " (" + f.getTenant().getName() + ")";
            }

            toReturn.add(new Tuple3(f.getId().toString(), Utils.addZWNJ(name), String.valueOf(f.getTenant().getId())));
        }

        return Scala.toSeq(toReturn);
    }

}
