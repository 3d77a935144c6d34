/*
 * Moves the settings of a fetch schedule filter between a FetchScheduleFilter record and plain
 * fields that a Play form binds. The constructor reads the record into form values: the bank
 * becomes its id, the scheduler type its id, the fetcher comparator its ordinal, and a negative
 * date comparator index becomes null. validate goes the other way and writes every field back into
 * the given filter, then returns the form with any errors added. The filter is changed even when
 * errors are added, so the caller decides whether to keep it.
 */
package models;

import controllers.FetchSchedule;

import de.businesslogics.banking.database.vo.BankSettings;
import de.businesslogics.banking.database.vo.FetchScheduleFilter;
import de.businesslogics.banking.database.vo.FilterComparator;
import de.businesslogics.banking.database.vo.Scheduler;
import de.businesslogics.banking.database.vo.User;

import java.util.Date;

import play.data.Form;

/**
 * Form for filtering fetch schedules.
 */
public final class FetchScheduleFilterForm
{
   /**
    * Bank id; null or a negative value means no bank filter.
    */
   public Integer bank;
   public String type;
   /**
    * Ordinal of the fetcher comparator enum, passed back to the filter unchanged by validate.
    */
   public Integer fetcherComparator;
   public String fetcher;
   public Integer interval;
   /**
    * Index of the date comparator; null or negative means no date filter.
    */
   public Integer dateComparator;
   public Date dateFrom;
   public Date dateTo;

   /**
    * Empty constructor to avoid validation errors
    */
   public FetchScheduleFilterForm()
   {
   }
   
   /**
    * Creates the form from an existing filter.
    *
    * @param fetchFilter the filter to take the values from
    */
   public FetchScheduleFilterForm(FetchScheduleFilter fetchFilter)
   {  
      User user = fetchFilter.getUser();
      if (fetchFilter.getBank() != null)
      {
         // The id is kept only if the bank is still found for the filter's own user; otherwise
         // bank stays null.
         BankSettings b = BankSettings.getByIdAndUser(fetchFilter.getBank().getBankId(), user);
         if (b != null)
         {
            bank = b.getBankId();
         }
      }
      
      // "-1" marks a filter without a scheduler type.
      type = "-1";
      if (fetchFilter.getSchedulerTypeClassName() != null)
      {
         FetchSchedule.SchedulerType st = FetchSchedule.SchedulerType.getByClassname(fetchFilter.getSchedulerTypeClassName());
         type = st.getId();
      }
      
      if (fetchFilter.getInterval() != null)
      {
         interval = Scheduler.getIntbyInterval(fetchFilter.getInterval());
      }
      
      if (fetchFilter.getFetcherComparator() != null)
      {
         fetcherComparator = fetchFilter.getFetcherComparator().ordinal();
      }
      fetcher = fetchFilter.getFetcher();
      
      dateComparator = fetchFilter.getDateComparatorIndex();
      // A negative index from the filter means no comparator and is shown as null.
      if (dateComparator < 0)
      {
         dateComparator = null;
      }
      dateFrom = fetchFilter.getFromDate();
      dateTo = fetchFilter.getToDate();
   }

   /**
    * Validate a form.
    *
    * @param form        the filled form to validate
    * @param fetchFilter the filter to write the values to
    *
    * @return the validated form
    */
   public Form<FetchScheduleFilterForm> validate(Form<FetchScheduleFilterForm> form, FetchScheduleFilter fetchFilter)
   {
      User user = fetchFilter.getUser();
      // A missing or negative id clears the bank filter. A non-negative id the user cannot reach
      // adds an error and leaves the filter's bank as it was.
      if (this.bank != null && this.bank >= 0)
      {
         BankSettings b = BankSettings.getByIdAndUser(this.bank, user);
         if (b != null)
         {
            fetchFilter.setBank(b);
         }
         else
         {
            form = form.withError("bank", "error.invalid");
         }
      } else {
         fetchFilter.setBank(null);
      }
      
      if (this.type == null)
      {
         fetchFilter.setSchedulerTypeClassName(null);
      } else 
      {
         // Any id that getById does not resolve clears the type filter, the same as a null type.
         FetchSchedule.SchedulerType st = FetchSchedule.SchedulerType.getById(this.type);
         if (st != null)
         {
            fetchFilter.setSchedulerTypeClassName(st.getClassName());
         } else 
         {
            fetchFilter.setSchedulerTypeClassName(null);
         }
      }
      
      if (interval == null || interval < 0)
      {
         // The form's own interval is reset to 0 as well, so after validation it never holds null
         // or a negative value.
         interval = 0;
         fetchFilter.setInterval(null);
      } else
      {
         fetchFilter.setInterval(Scheduler.getIntervalByInt(interval));
      }

      fetchFilter.setFetcherComparator(fetcherComparator);
      
      fetchFilter.setFetcher(fetcher);
      
      // Without a comparator every date is cleared, and any date given anyway is reported on
      // dateComparator.
      if (dateComparator == null || dateComparator < 0)
      {
         fetchFilter.setDateComparator(null);
         fetchFilter.setFromDate(null);
         fetchFilter.setToDate(null);
         if (dateFrom != null || dateTo != null)
         {
            form = form.withError("dateComparator", "error.invalid");
         }
      } else 
      {
         fetchFilter.setDateComparatorIndex(dateComparator);
         // BETWEEN with a missing bound becomes a one-sided comparison: only from gives GREATER,
         // only to gives LESS, both keep BETWEEN, and neither clears the date filter.
         if (fetchFilter.getDateComparator() == FilterComparator.Date.BETWEEN)
         {
            if (dateFrom == null && dateTo == null)
            {
               fetchFilter.setFromDate(null);
               fetchFilter.setToDate(null);
               fetchFilter.setDateComparator(null);
            } else
            {
               if (dateFrom == null) 
               {
                  fetchFilter.setFromDate(null);
               } else
               {
                  // The java.sql.Date is built from the same millisecond value, so it stores the
                  // same instant as the bound date.
                  fetchFilter.setFromDate(new java.sql.Date(dateFrom.getTime()));
               }

               if (dateTo == null) 
               {
                  fetchFilter.setDateComparator(FilterComparator.Date.GREATER);
                  fetchFilter.setToDate(null);
               } else if (dateFrom == null)
               {
                  fetchFilter.setDateComparator(FilterComparator.Date.LESS);
                  // The single comparison date is always kept in fromDate, with toDate null,
                  // matching the GREATER case above.
                  fetchFilter.setFromDate(new java.sql.Date(dateTo.getTime()));
                  fetchFilter.setToDate(null);
               } else 
               {
                  fetchFilter.setToDate(new java.sql.Date(dateTo.getTime()));
               }         
            }
         } else
         {
            // Any other comparator compares against one date, which must come in dateFrom; dateTo
            // is always dropped.
            if (dateFrom == null)
            {
               form = form.withError("dateFrom", "error.invalid");
               fetchFilter.setFromDate(null);
            } else 
            {
               fetchFilter.setFromDate(new java.sql.Date(dateFrom.getTime()));
            }
            
            fetchFilter.setToDate(null);         
         }
      }
      
      return form;
   }
}
