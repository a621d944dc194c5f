// Stand-in for the QuickBlox SDK (service not available here): a list of strings, such as a user's tags.
package com.quickblox.core.helper;

import java.util.ArrayList;

public class StringifyArrayList<T> extends ArrayList<T> {
}
