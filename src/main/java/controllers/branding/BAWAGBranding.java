package controllers.branding;

/**
 * Branding of an Austrian bank that runs the application for its business customers. The Austrian
 * payment types (Postbar, tax office and foreign payments) stay offered, as the base branding
 * does; everything else is the base branding's.
 */
public class BAWAGBranding extends Branding {
}
