package controllers.cm;

/**
 * The step of scheduled fetches that takes fetched account statements and advices into cash
 * management. Registered with the fetch scheduler when the application starts.
 */
public class CmSchedulerPostProcessing {
}
