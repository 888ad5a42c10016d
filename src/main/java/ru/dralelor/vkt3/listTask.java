package ru.dralelor.vkt3;

/**
 * One row of the task list. id is the task's index in the list's JSON array (index 0 is the
 * header); wtypeIcon and socIcon are drawable ids (0 for none); completedDate is set only for done
 * and invalid tasks.
 */
public class listTask {
    int id;
    String name;
    String price;
    String url;
    String text;
    int wtypeIcon;
    int socIcon;
    String completedDate;
    boolean box;

    listTask(int _id, String _name, String _price, String _url, String _text, int _wtype_icon, int _soc_icon, boolean _box) {
        this(_id, _name, _price, _url, _text, _wtype_icon, _soc_icon, null, _box);
    }

    listTask(int _id, String _name, String _price, String _url, String _text, int _wtype_icon, int _soc_icon, String _completed_date, boolean _box) {
        id = _id;
        name = _name;
        price = _price;
        url = _url;
        text = _text;
        wtypeIcon = _wtype_icon;
        socIcon = _soc_icon;
        completedDate = _completed_date;
        box = _box;
    }
}
