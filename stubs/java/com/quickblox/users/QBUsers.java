// Stand-in for the QuickBlox SDK (service not available here): sign-up, sign-in and look-ups on users kept in memory.
package com.quickblox.users;

import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Users are kept only in this process's memory and are lost when it ends, unlike the QuickBlox
 * SDK, whose calls go to the QuickBlox server; ids count up from 1 and are never reused after a
 * delete.
 */
public class QBUsers {
    private static final Map<Integer, QBUser> users = new LinkedHashMap<>();
    private static int lastId;

    /** Stores a new user; 422 when the login is taken. */
    public static Performer<QBUser> signUp(final QBUser user) {
        return new Performer<QBUser>() {
            @Override
            public QBUser perform() throws QBResponseException {
                synchronized (users) {
                    if (find(user.getLogin()) != null) {
                        throw new QBResponseException(422, "login has already been taken");
                    }
                    QBUser stored = copy(user);
                    stored.setId(++lastId);
                    stored.setPassword(user.getPassword());
                    users.put(stored.getId(), stored);
                    return copy(stored);
                }
            }
        };
    }

    /** The stored user whose login and password match; 401 otherwise. */
    public static Performer<QBUser> signIn(final QBUser user) {
        return new Performer<QBUser>() {
            @Override
            public QBUser perform() throws QBResponseException {
                synchronized (users) {
                    QBUser stored = find(user.getLogin());
                    if (stored == null || !stored.getPassword().equals(user.getPassword())) {
                        throw new QBResponseException(401, "Unauthorized");
                    }
                    return copy(stored);
                }
            }
        };
    }

    public static Performer<Void> deleteUser(final int userId) {
        return new Performer<Void>() {
            @Override
            public Void perform() {
                synchronized (users) {
                    users.remove(userId);
                    return null;
                }
            }
        };
    }

    /** Users having at least one of the tags. */
    public static Performer<ArrayList<QBUser>> getUsersByTags(final Collection<String> tags) {
        return new Performer<ArrayList<QBUser>>() {
            @Override
            public ArrayList<QBUser> perform() {
                synchronized (users) {
                    ArrayList<QBUser> found = new ArrayList<>();
                    for (QBUser stored : users.values()) {
                        if (stored.getTags() != null && !Collections.disjoint(stored.getTags(), tags)) {
                            found.add(copy(stored));
                        }
                    }
                    return found;
                }
            }
        };
    }

    private static QBUser find(String login) {
        for (QBUser stored : users.values()) {
            if (stored.getLogin().equals(login)) {
                return stored;
            }
        }
        return null;
    }

    /** What the service sends back: the user without the password. */
    private static QBUser copy(QBUser user) {
        QBUser copy = new QBUser();
        copy.setId(user.getId());
        copy.setLogin(user.getLogin());
        copy.setFullName(user.getFullName());
        if (user.getTags() != null) {
            StringifyArrayList<String> tags = new StringifyArrayList<>();
            tags.addAll(user.getTags());
            copy.setTags(tags);
        }
        return copy;
    }
}
