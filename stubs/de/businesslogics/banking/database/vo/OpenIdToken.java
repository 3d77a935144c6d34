/** Stand-in for the maker's banking library: the OpenID Connect tokens of a user's login, stored through Ebean. */
package de.businesslogics.banking.database.vo;

import io.ebean.DB;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

@Entity
@javax.persistence.Table(name = "app_open_id_token")
public class OpenIdToken {

    @Id
    private Integer id;
    @ManyToOne
    private User user;
    @Lob
    private String accessToken;
    @Lob
    private String idToken;
    @Lob
    private String refreshToken;

    public static OpenIdToken findForUser(User user) {
        if (user == null) {
            return null;
        }
        return DB.find(OpenIdToken.class).where().eq("user", user).setMaxRows(1).findOne();
    }

    /** The user's token record, a new unsaved one if there is none. */
    public static OpenIdToken getOrCreateForUser(User user) {
        OpenIdToken token = findForUser(user);
        if (token == null) {
            token = new OpenIdToken();
            token.user = user;
        }
        return token;
    }

    public static void deleteByUser(User user) {
        if (user != null) {
            DB.find(OpenIdToken.class).where().eq("user", user).delete();
        }
    }

    public void save() {
        DB.save(this);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
