/*
 * Package-private abstract base for brandings that hide the masthead on login, logoff and index
 * pages, supply no navbar logo and turn off showCreatedByBLText.
 */
package controllers.branding;

import java.util.Optional;

import play.twirl.api.Html;

abstract class GevaBranding extends Branding {

    @Override
    public boolean showCreatedByBLText() {
        return false;
    }

    @Override
    public boolean hideMastheadOnLoginAndLogoff() {
        return true;
    }

    @Override
    public boolean hideMastheadOnIndex() {
        return true;
    }

    @Override
    public Optional<Html> getLogoHtmlForNavbar() {
        return Optional.empty();
    }

}
