/*
 * Play controller for the cash-management balance list page: it builds a ValueBalancesDataProvider
 * from view settings stored per user under table CM_VALUE_BALANCES2 (selected group, start-day
 * offset, day count, date sort, sort column, page), sorts its rows and renders them paged, or
 * exports them to CSV or PDF. The page, sort, group and date-picker actions only write those
 * settings through a SortingHandler and redirect back to balancelists, which reads them again. So
 * the actions share state through the stored properties, not through request parameters. Group
 * create, edit and delete bind and validate forms; on validation errors the page is rendered again
 * with the failing form in place.
 */
package controllers;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import controllers.branding.Branding;
import controllers.util.BLLoggerPlay;
import controllers.util.DateFormatter;
import controllers.util.GeneralUtils;
import controllers.util.SortingHandler;

import de.businesslogics.banking.api.DatabasePreferenceStore;
import de.businesslogics.banking.api.EncryptData;
import de.businesslogics.banking.api.ProgressMonitorDummy;
import de.businesslogics.banking.api.Util;
import de.businesslogics.banking.database.api.DB;
import de.businesslogics.banking.database.vo.Account;
import de.businesslogics.banking.database.vo.CmFolder;
import de.businesslogics.banking.database.vo.CmValueGroup;
import de.businesslogics.banking.database.vo.Preference;
import de.businesslogics.banking.database.vo.Sorting;
import de.businesslogics.banking.database.vo.Tenant;
import de.businesslogics.banking.database.vo.User;
import de.businesslogics.banking.mt940.api.BalanceListsCsvExport;
import de.businesslogics.banking.mt940.api.ValueBalancesDataProvider;
import de.businesslogics.banking.mt940.api.ValueBalancesViewPrinter;
import de.businesslogics.banking.preferences.CmPreferenceConstants;
import de.businesslogics.pdf.PDFException;
import de.businesslogics.util.IProgressMonitorWrapper;

import io.ebean.Query;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;
import javax.persistence.PersistenceException;

import models.BalancelistsDatepickerForm;
import models.DeleteBalancelistGroupForm;
import models.NewValueGroupForm;

import play.data.Form;
import play.data.FormFactory;
import play.data.format.Formatters;
import play.i18n.Messages;
import play.i18n.MessagesApi;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Security;

import views.Utils;
import views.html.cm.balancelists;

/**
 * Every action here runs behind the AuthenticatorFor.CM authenticator, and each one looks up the
 * current user from the Security.USERNAME request attribute.
 */
@Security.Authenticated(AuthenticatorFor.CM.class)
public class BalanceLists extends Controller {
    /**
     * Fallback start offset in days relative to today, so -3 starts the range three days ago; used
     * only when no parsable Datediff value is stored.
     */
    public static int DEFAULT_DATE_OFFSET = -3;
    /**
     * Fallback number of balance days shown when no parsable Datecount value is stored.
     */
    public static int DEFAULT_DATE_COUNT = 5;
    
    /**
     * Property key for the selected group id, stored as a decimal string; balancelists and print
     * read it with "-1" as the default.
     */
    public static final String PROPKEY_GROUP = "Group";
    
    // parameter keys saved in property store
    // keys for date selection on last submit. supposed to be not public
    protected static final String PROPKEY_DATEDIFF = "Datediff"; // date diff is saved instead of date
    /**
     * Stored as a decimal string and read back through safeParseInt.
     */
    protected static final String PROPKEY_DATECOUNT = "Datecount";
    /**
     * Holds the value from getDateSortForProperty; isDateAscSorted reads it back.
     */
    protected static final String PROPKEY_DATESORT = "Datesort";
    
    /**
     * Used to create, fill and bind every form this controller handles.
     */
    private final FormFactory formFactory;
    private final MessagesApi messagesApi;
    
    /**
     * Fallback used only when the stored Datediff value is missing or cannot be parsed.
     */
    private static int getDefaultDateOffset(User user) {
        if (Branding.getBranding().useMinimalTenantUI(user)) {
            // set offset to 0, so "today" is in selected range
            return 0;
        }
        return DEFAULT_DATE_OFFSET;
    }

    /**
     * Fallback used only when the stored Datecount value is missing or cannot be parsed.
     */
    private static int getDefaultDateCount(User user) {
        if (Branding.getBranding().useMinimalTenantUI(user)) {
            // limit to only one balance day
            return 1;
        }
        return DEFAULT_DATE_COUNT;
    }
    
    @Inject
    public BalanceLists(FormFactory formFactory, Formatters formatters, MessagesApi messagesApi) {
        this.formFactory = formFactory;
        // Registers DateFormatter for Date on the shared Formatters, so the datepicker form's Date
        // field binds and renders through it; this runs each time the controller is constructed.
        formatters.register(Date.class, new DateFormatter());
        this.messagesApi = messagesApi;
    }
    
    /**
     * Builds JSON shaped like
     * {"groups":[{"id":1,"folderids":[{"id":..}],"accountids":[{"id":..}]}]} for the user's value
     * groups and Base64-encodes it for the page. A user with no groups gets an encoded "{}", with
     * no "groups" key at all.
     */
    public static String loadJsParametersForGroups(Http.Request request) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        ObjectNode resultJson = Json.newObject();
        List<CmValueGroup> groups = CmValueGroup.findAll(user);
        if (!groups.isEmpty()) {
            ArrayNode groupsNode = resultJson.putArray("groups");
            for (CmValueGroup group : groups) {
                ObjectNode gnode = groupsNode.<ObjectNode> addObject();
                gnode.put("id", group.getId());
                ArrayNode folderIdsNode = gnode.putArray("folderids");
                for (CmFolder folder : group.getFolders()) {
                    ObjectNode folderNode = folderIdsNode.addObject();
                    folderNode.put("id", folder.getId());
                }
                ArrayNode accountIdsNode = gnode.putArray("accountids");
                for (Account account : group.getAccounts()) {
                    ObjectNode accNode = accountIdsNode.addObject();
                    accNode.put("id", account.getId());
                }
            }
        }
        // asciiStringify escapes non-ASCII characters, so encoding to US-ASCII bytes loses nothing
        // before the Base64 step.
        return Base64.getEncoder().encodeToString(Json.asciiStringify(resultJson).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Return paged and sorted data. Plus overall sum data.
     */
    public static ValueBalancesDataProvider.Data[] getPagedBalanceListsData(User user, ValueBalancesDataProvider provider, SortingHandler sorting) {
        // The rows are sorted before paging, and the last two sorted entries are taken as the two
        // sum lines. For example, 7 entries give 5 account rows to page; with page size 2, one
        // page returns 2 rows plus the 2 sums, which makes 4.
        ValueBalancesDataProvider.Data[] data = ValueBalancesDataProvider.sort(provider.getData(user), sorting.getSortingColumn(), sorting.isSortingAscending());
        ValueBalancesDataProvider.Data[] dataPagedWithSum;
        // With zero or one entry, an empty list still goes through computeForList so paging state
        // matches an empty table, and nothing is returned, not even a sum line. With exactly two
        // entries, only the two sums come back.
        if (data.length <= 1) {
            // nothing to page
            sorting.computeForList(new ArrayList<>());
            dataPagedWithSum = new ValueBalancesDataProvider.Data[0];
        } else {
            // remove the two sum lines
            ValueBalancesDataProvider.Data[] dataWithoutSum = Arrays.copyOfRange(data, 0, data.length - 2);
            // calculate paged result
            List<ValueBalancesDataProvider.Data> dataList = Arrays.asList(dataWithoutSum);
            // computeForList returns only the slice for the current page.
            dataList = sorting.computeForList(dataList);
            // re-add the sum lines
            ValueBalancesDataProvider.Data[] dataPaged = dataList.toArray(new ValueBalancesDataProvider.Data[0]);
            // Two slots beyond the page. The loop copies the page rows first, then puts
            // data[length-2] at index dataPaged.length and data[length-1] in the final slot, which
            // keeps the original order of the sum lines.
            dataPagedWithSum = new ValueBalancesDataProvider.Data[dataPaged.length + 2];
            for (int i = 0; i < dataPagedWithSum.length; i++) {
                if (i < dataPaged.length) {
                    dataPagedWithSum[i] = dataPaged[i];
                } else {
                    if (i == dataPaged.length) {
                        dataPagedWithSum[i] = data[data.length - 2];
                    } else {
                        dataPagedWithSum[i] = data[data.length - 1];
                    }
                }
            }
        }
        
        return dataPagedWithSum;
    }
    
    /**
     * Without a tenant, all of the user's folders are returned. Otherwise only folders whose
     * tenant id equals the given tenant's id are kept, in the order findAll returned them;
     * Objects.equals also matches two null ids.
     */
    public static List<CmFolder> getFolders(User user, Tenant tenant)
    {
        List<CmFolder> list = CmFolder.findAll(user);
        if( tenant==null ) {
            return list;
        }else {
            List<CmFolder> returnList = new ArrayList<CmFolder>();
            for( CmFolder a: list) {
                if( Objects.equals(a.getTenant().getId(), tenant.getId() ) ) {
                    returnList.add(a);
                }
            }
            return returnList;
        }
          
    }
    
    /**
     * Admins get every account; other users get the accounts from findAccountsQuery(user, true).
     * The list is ordered by bank display name, name, IBAN and id, and the tenant filter compares
     * the tenant of each account's bank while keeping that order.
     */
    public static List<Account> getAccounts(User user, Tenant tenant)
    {
        Query<Account> query;
        if (user.isAdmin()) {
            // get all available accounts for admins
            query = DB.find(Account.class).where().query();
        } else {
            query = Account.findAccountsQuery(user, true);
        }
        List<Account> list = query
                .order("bank.displayName, name, iban, id")
                .findList();

        if( tenant==null ) {
            return list;
        }else {
            List<Account> returnList = new ArrayList<Account>();
            for( Account a: list) {
                if( Objects.equals(a.getBank().getTenant().getId(), tenant.getId() ) ) {
                    returnList.add(a);
                }
            }
            return returnList;
        }
    }

    /**
     * Integer.parseInt(null) throws NumberFormatException, so an absent key quietly returns the
     * default. A non-numeric stored value such as "abc" is logged, cleared to null so the warning
     * is not repeated on later requests, and the default is returned.
     */
    protected static int safeParseInt(SortingHandler sorting, String key,
            int defaultValue) {
        String property = sorting.getProperty(key);
        try {
            return Integer.parseInt(property);
        } catch (NumberFormatException nfe) {
            if (property != null) {
                BLLoggerPlay.warning(
                        "Could not parse input string to integer: " + property);
                sorting.setProperty(key, null);
            }
            return defaultValue;
        }
    }

    /**
     * What counts as ascending is decided by BalancelistsDatepickerForm.isDateAsc, including for a
     * null property.
     */
    protected static boolean isDateAscSorted(SortingHandler sorting) {
        String property = sorting.getProperty(PROPKEY_DATESORT);
        return BalancelistsDatepickerForm.isDateAsc(property);
    }
    
    public Result balancelists(Http.Request request, boolean valueBalances) {
        // Plain page request: no form carries state, so every form is built from stored settings.
        return balancelists(request, valueBalances, null, null, null, false);
    }

    public Result balancelists_group(Http.Request request, Integer group, boolean valueBalances) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        // Stores the group id and redirects; the following balancelists request reads it back from
        // the same handler table.
        new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES2).setProperty(PROPKEY_GROUP, String.valueOf(group));
        return redirect(routes.BalanceLists.balancelists(valueBalances));
    }

    /**
     * Shared renderer. The form arguments are non-null only when a submitted form failed
     * validation, so the page shows the user's input and its errors. When createcsv is true, the
     * rows are sent as a CSV download instead of the page.
     */
    private Result balancelists(Http.Request request, boolean valueBalances, Form<BalancelistsDatepickerForm> dateForm, Form<NewValueGroupForm> newGroupForm, Form<NewValueGroupForm> editGroupForm, boolean createcsv) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);        
        
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES2);
        
        // Without a stored group the id is -1. The group may then be null and is passed to the
        // provider and the view as is.
        int groupId = Integer.parseInt(sorting.getProperty(PROPKEY_GROUP, "-1"));
        CmValueGroup group = CmValueGroup.findById(groupId, user);
       
        // get parameters saved in configuration store
        int diff = safeParseInt(sorting, PROPKEY_DATEDIFF, getDefaultDateOffset(user));
        // The start date is the current time moved by diff days. For example, diff -3 on the 10th
        // of a month gives the 7th, at the same time of day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, diff);
        Date startDate = c.getTime();
        int dateCount = safeParseInt(sorting, PROPKEY_DATECOUNT, getDefaultDateCount(user));
        boolean dateAsc = isDateAscSorted(sorting);
                
        // compute
        IProgressMonitorWrapper monitorDummy = ProgressMonitorDummy.getInstance();
        DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
        // The provider receives the Calendar itself, not startDate.
        ValueBalancesDataProvider provider = new ValueBalancesDataProvider(group, c, dateCount, valueBalances, store, monitorDummy);
        
        // This fully sorted array is only used by the CSV branch; the page view fetches and sorts
        // again inside getPagedBalanceListsData.
        ValueBalancesDataProvider.Data[] data
                = ValueBalancesDataProvider.sort(provider.getData(user),
                        sorting.getSortingColumn(),
                        sorting.isSortingAscending());
        boolean balancesWithAdvices = store.getBoolean(
                CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO);
        
        if (createcsv) {
            // The CSV holds every sorted row, including both sum lines, not just the current page.
            return createCSV(request, data, startDate, dateCount, valueBalances, balancesWithAdvices);
        }
                
        // call view
        if (dateForm == null) {
            BalancelistsDatepickerForm dateFormPresets = new BalancelistsDatepickerForm();
            dateFormPresets.dateFrom = startDate;
            dateFormPresets.dateCount = dateCount;
            if (dateAsc) {
                dateFormPresets.dateSort = BalancelistsDatepickerForm.DATE_COL_OPTION.ASC.name();
            } else {
                dateFormPresets.dateSort = BalancelistsDatepickerForm.DATE_COL_OPTION.DESC.name();
            }
            dateForm = formFactory.form(BalancelistsDatepickerForm.class)
                    .fill(dateFormPresets);
        } else {
            // For a bound form without errors, the stored values overwrite the submitted ones, so
            // the picker shows what was actually applied. A form with errors is left untouched so
            // the user's input and its messages remain visible.
            if (!dateForm.hasErrors()) {
                dateForm.get().dateFrom = startDate;
                dateForm.get().dateCount = dateCount;
                if (dateAsc) {
                    dateForm.get().dateSort = BalancelistsDatepickerForm.DATE_COL_OPTION.ASC.name();
                } else {
                    dateForm.get().dateSort = BalancelistsDatepickerForm.DATE_COL_OPTION.DESC.name();
                }
            }
        }
        
        if (newGroupForm == null) {
            newGroupForm = formFactory.form(NewValueGroupForm.class);
        }
        if (editGroupForm == null) {
            // The edit form defaults to the selected group, else to the user's first group, else
            // to an empty form.
            NewValueGroupForm value;
            if (group == null) {
                Optional<CmValueGroup> g = CmValueGroup.findAll(user).stream().findFirst();
                if (g.isPresent()) {
                    value = NewValueGroupForm.fill(g.get());
                } else {
                    value = new NewValueGroupForm();
                }
            } else {
                value = NewValueGroupForm.fill(group);
            }
            editGroupForm = formFactory.form(NewValueGroupForm.class).fill(value);

        }
        Form<DeleteBalancelistGroupForm> deleteGroupForm;
        // The delete form is prefilled with an id only when a selected group exists.
        if (group != null) {
            DeleteBalancelistGroupForm value = new DeleteBalancelistGroupForm();
            value.groupId = group.getId();
            deleteGroupForm = formFactory.form(DeleteBalancelistGroupForm.class).fill(value);
        } else {
            deleteGroupForm = formFactory.form(DeleteBalancelistGroupForm.class);
        }
        
        // getPagedBalanceListsData calls provider.getData again, so the page reads the data a
        // second time after the sort above.
        return ok(balancelists.render(group, getPagedBalanceListsData(user, provider, sorting), 
                startDate, dateCount, dateAsc,
                valueBalances, balancesWithAdvices, sorting,
                dateForm, newGroupForm, editGroupForm, deleteGroupForm,
                request, messages));
    }
    
    public Result balancelists_page(Http.Request request, int pageNumber, int pageSize, boolean valueBalances) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));

        SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES2);
        // Only stores the page position; the redirect renders it.
        sorting.updatePage(pageNumber, pageSize);
        
        return redirect(routes.BalanceLists.balancelists(valueBalances));
    }

    public Result balancelists_sort(Http.Request request, boolean valueBalances, int sort, boolean asc) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        
        // Stores the sort column and direction; paging and export both apply them on the next
        // read.
        new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES2).updateSort(sort, asc);
        
        return redirect(routes.BalanceLists.balancelists(valueBalances));
    }
    
    public Result balancelists_form(Http.Request request, boolean valueBalances) {
        // A form with errors re-renders the page and stores nothing.
        Form<BalancelistsDatepickerForm> form = formFactory.form(BalancelistsDatepickerForm.class).bindFromRequest(request);
        if (form.hasErrors()) {
            return balancelists(request, valueBalances, form, null, null, false);
        }
        
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES2);

        // set date offset property
        Date dateFrom = form.get().dateFrom;
        String dateFromProperty;
        if (dateFrom == null) {
            dateFromProperty = null;
        } else {
            Date today = Calendar.getInstance().getTime();
            // A positive difference means the chosen date lies after the current moment.
            long diffMillis = dateFrom.getTime() - today.getTime();
            
            // we convert to days with the ceil function as we assume the number of days
            // for the offset. Otherwise, when selecting some minutes in the future (while keeping
            // the date of today) would result in an offset==0.
            long diffDays = (int) Math.ceil(diffMillis / (1000.0 * 60 * 60 * 24));
            dateFromProperty = String.valueOf(diffDays);
        }
        // A null value clears the key, so the next read falls back to the default offset.
        sorting.setProperty(PROPKEY_DATEDIFF, dateFromProperty);
        
        Integer dateCount = form.get().dateCount;
        String dateCountProperty;
        if (dateCount == null) {
            dateCountProperty = null;
        } else {
            dateCountProperty = String.valueOf(dateCount);
        }
        // A null count likewise clears the key and falls back to the default count.
        sorting.setProperty(PROPKEY_DATECOUNT, dateCountProperty);
        
        String dateSort = form.get().getDateSortForProperty();
        sorting.setProperty(PROPKEY_DATESORT, dateSort);
        
        return redirect(routes.BalanceLists.balancelists(valueBalances));
    }
    
    public Result createCSVExport(Http.Request request, boolean valueBalances) {
        // Uses the same settings path as the page but produces the CSV export.
        return balancelists(request, valueBalances, null, null, null, true);
    }
    
    /**
     * Writes the rows through an EncryptData stream into a temporary file named after the
     * localized "balances.title". The stream is closed by try-with-resources before the file is
     * served. An IOException or GeneralSecurityException is logged and turned into a redirect with
     * an "HTMLerror" flash.
     */
    private Result createCSV(Http.Request request,
            ValueBalancesDataProvider.Data[] data,
            Date startDate, int dateCount,
            boolean valueBalances, boolean balancesWithAdvices) {
        Messages messages = messagesApi.preferred(request);
        try {
            String fileName = messages.at("balances.title") + ".csv";
            File tmpFile = Util.createTempFile(fileName, ".tmp", true);
            try (OutputStream outputStream = EncryptData.getInstance().openOutputStream(tmpFile)) {
                new BalanceListsCsvExport(startDate, dateCount, valueBalances, balancesWithAdvices, messages.lang().locale())
                .write(outputStream, Arrays.asList(data));
            }

            // Served as text/comma-separated-values with an attachment header built from the CSV
            // name, not from the temporary file's name.
            return GeneralUtils.supplyWorkspaceFile(tmpFile, false, true)
                    .as("text/comma-separated-values")
                    .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(fileName));
        } catch (IOException | GeneralSecurityException e) {
            BLLoggerPlay.error("Failed to export balancelists overview to CSV file!", e);
            return redirect(routes.BalanceLists.balancelists(valueBalances))
                    .flashing("HTMLerror", messages.at(
                            "error.failedcsvexport", Utils.getLocalizedMessage(e, messages)));
        }
    }

    public Result print(Http.Request request, boolean valueBalances) {
        // Prepares data the same way as balancelists from the same stored settings, but without
        // the date sort, and prints every sorted row to a PDF.
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Messages messages = messagesApi.preferred(request);
        SortingHandler sorting = new SortingHandler(user, Sorting.Table.CM_VALUE_BALANCES2);
        int groupId = Integer.parseInt(sorting.getProperty(PROPKEY_GROUP, "-1"));
        CmValueGroup group = CmValueGroup.findById(groupId, user);
        if (groupId != -1 && group == null) {
            // group got deleted
            groupId = -1;
        }

        // get parameters saved in configuration store
        int diff = safeParseInt(sorting, PROPKEY_DATEDIFF, getDefaultDateOffset(user));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, diff);
        Date startDate = c.getTime();
        int dateCount = safeParseInt(sorting, PROPKEY_DATECOUNT, getDefaultDateCount(user));

        // compute
        IProgressMonitorWrapper monitorDummy = ProgressMonitorDummy.getInstance();
        DatabasePreferenceStore store = new DatabasePreferenceStore(Preference.ApplicationId.CM, user);
        // Like the page view, the provider receives the shifted Calendar and the possibly null
        // group.
        ValueBalancesDataProvider provider = new ValueBalancesDataProvider(group, c, dateCount, valueBalances, store, monitorDummy);

        ValueBalancesDataProvider.Data[] data
                = ValueBalancesDataProvider.sort(provider.getData(user),
                        sorting.getSortingColumn(),
                        sorting.isSortingAscending());

        boolean balancesWithAdvices = store.getBoolean(
                CmPreferenceConstants.BALANCES_WITH_ADVICE_INFO);
        
        try {
            List<ValueBalancesDataProvider.Data> vbToPrint
                    = Arrays.asList(data);

            // The printer creates the PDF file, and its name is reused in the download header.
            File pdfFile = new ValueBalancesViewPrinter(user,
                    messages.lang().locale(), BLLoggerPlay.getLogger())
                    .print(vbToPrint, startDate, dateCount, valueBalances,
                            balancesWithAdvices);

            return GeneralUtils.supplyWorkspaceFile(pdfFile, true, true)
                    .as("application/pdf")
                    .withHeader("Content-Disposition", GeneralUtils.getFilenameAsHtmlAttachement(pdfFile.getName()));
        } catch (PDFException | IOException | GeneralSecurityException e) {
            BLLoggerPlay.error("Failed to print value balance list to PDF file!", e);
            return redirect(routes.BalanceLists.balancelists(valueBalances))
                    .flashing("HTMLerror",
                            messages.at(
                                    "balancelists.error.failedtoprintoverview",
                                    Utils.getLocalizedMessage(e, messages)));
        } catch (PersistenceException e) {
            return GeneralUtils.handleLoadOverviewFailed(e, messages, user,
                    Sorting.Table.CM_VALUE_BALANCES2,
                    routes.BalanceLists.balancelists(valueBalances));
        }
    }

    public Result newGroup(Http.Request request, boolean valueBalances) {
        return createOrEditGroup(request, valueBalances, true);
    }

    public Result editGroup(Http.Request request, boolean valueBalances) {
        return createOrEditGroup(request, valueBalances, false);
    }

    /**
     * The form's own validate runs only after binding succeeds, and it returns the form to use
     * next, possibly with added errors. On errors, the form is placed in the new-group or
     * edit-group slot according to isNew, so the matching dialog shows them.
     */
    private Result createOrEditGroup(Http.Request request, boolean valueBalances, boolean isNew) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Form<NewValueGroupForm> form = formFactory.form(NewValueGroupForm.class).bindFromRequest(request);
        Messages messages = messagesApi.preferred(request);
        if (!form.hasErrors()) {
            form = form.get().validate(form, isNew, user, messages);
        }
        if (form.hasErrors()) {
            if (isNew) {
                return balancelists(request, valueBalances, null, form, null, false);
            }
            return balancelists(request, valueBalances, null, null, form, false);
        } else {
            Map<String, String> flashMap = new HashMap<>();
            // saveGroup returns the group name used in the success message; edits and creations
            // use different message keys.
            String name = form.get().saveGroup();
            String msgKey = "cm.acc.folders.edited";
            if (isNew) {
                msgKey = "cm.acc.folders.created";
            }
            flashMap.put("success", messages.at(msgKey, name));
            return redirect(routes.BalanceLists.balancelists(valueBalances)).flashing(flashMap);
        }
    }

    /**
     * validate collects problems into the flash map. Any entry, or a binding error, redirects
     * without deleting; a binding error alone redirects with an empty flash. Otherwise deleteGroup
     * returns the deleted group's name for the success message.
     */
    public Result deleteGroup(Http.Request request, boolean valueBalances) {
        User user = User.getUser(request.attrs().get(Security.USERNAME));
        Map<String, String> flashMap = new HashMap<>();
        Messages messages = messagesApi.preferred(request);
        Form<DeleteBalancelistGroupForm> form = formFactory.form(DeleteBalancelistGroupForm.class).bindFromRequest(request);
        if (!form.hasErrors()) {
            flashMap = form.get().validate(flashMap, user, messages);
        }
        if (form.hasErrors() || !flashMap.isEmpty()) {
            return redirect(routes.BalanceLists.balancelists(valueBalances)).flashing(flashMap);
        } else {
            String name = form.get().deleteGroup(user);
            flashMap.put("success", messages.at("cm.acc.folders.deleted", name));
            return redirect(routes.BalanceLists.balancelists(valueBalances)).flashing(flashMap);
        }
    }
}
