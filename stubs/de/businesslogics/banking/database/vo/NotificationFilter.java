/** Stand-in for the maker's banking library: the stored notification list filter, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
@javax.persistence.Table(name = "app_notification_filter")
public class NotificationFilter {

    @Id private Integer id;
    private boolean notificationActive;

    public boolean isNotificationActive() {
        return notificationActive;
    }
}
