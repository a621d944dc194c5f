package com.jallavex.hifitravels.videocalling.utils;

import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionsUtils {

    /**
     * The ids of the users to call, in the order given.
     */
    public static ArrayList<Integer> getIdsSelectedOpponents(Collection<QBUser> selectedUsers) {
        ArrayList<Integer> opponentsIds = new ArrayList<>();
        for (QBUser user : selectedUsers) {
            opponentsIds.add(user.getId());
        }
        return opponentsIds;
    }
}
