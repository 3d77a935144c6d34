package models;

import java.util.Date;

/**
 * Form for the schedule of a periodic payment. executionInterval is the name of a
 * PeriodicPayment.ExecutionInterval constant.
 */
public class PeriodicParametersForm {

	public Date firstExecution;
	public Date previousExecution;
	public Date nextExecution;
	public Date lastExecution;
	public String executionInterval;

}
