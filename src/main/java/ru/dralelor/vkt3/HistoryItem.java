/*
 * Holds one history row's id, icon resource, sum text and date string for HistoryListAdapter.
 */
package ru.dralelor.vkt3;

public class HistoryItem {

    int itemId;
    int itemIcon;
    String itemSum;
    String itemDate;

    HistoryItem(int _item_id, int _item_icon, String _item_sum, String _item_date) {
        itemId = _item_id;
        itemIcon = _item_icon;
        itemSum = _item_sum;
        itemDate = _item_date;
    }

}
