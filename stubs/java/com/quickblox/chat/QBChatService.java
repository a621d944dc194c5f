// Stand-in for the QuickBlox SDK (service not available here): a chat log-in checked against the in-memory users.
package com.quickblox.chat;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.Performer;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

public class QBChatService {
    private static QBChatService instance;
    private QBUser user;

    public static synchronized QBChatService getInstance() {
        if (instance == null) {
            instance = new QBChatService();
        }
        return instance;
    }

    public synchronized boolean isLoggedIn() {
        return user != null;
    }

    /** The logged-in user, or null. */
    public synchronized QBUser getUser() {
        return user;
    }

    /** Logs in when login and password match a signed-up user; 401 otherwise. */
    public void login(final QBUser user, QBEntityCallback<Void> callback) {
        new Performer<Void>() {
            @Override
            public Void perform() throws QBResponseException {
                QBUser found = QBUsers.signIn(user).perform();
                synchronized (QBChatService.this) {
                    QBChatService.this.user = found;
                }
                return null;
            }
        }.performAsync(callback);
    }

    public void logout(QBEntityCallback<Void> callback) {
        new Performer<Void>() {
            @Override
            public Void perform() {
                synchronized (QBChatService.this) {
                    user = null;
                }
                return null;
            }
        }.performAsync(callback);
    }
}
