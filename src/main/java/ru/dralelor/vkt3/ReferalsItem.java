package ru.dralelor.vkt3;

/**
 * One referral as the referrals list gets it from the server; all values are stored as given.
 */
public class ReferalsItem {

    int itemId;
    String from;
    String income;
    String last_login;
    String ref_name;
    String ref_uid;
    String reg_date;

    ReferalsItem(int _item_id, String _from, String _income, String _last_login, String _ref_name, String _ref_uid, String _reg_date) {
        itemId = _item_id;
        from = _from;
        income = _income;
        last_login = _last_login;
        ref_name = _ref_name;
        ref_uid = _ref_uid;
        reg_date = _reg_date;
    }

}
