/*
 * Holds one task entry: the constructor copies its seven arguments into package-private fields
 * without checking them.
 */
package ru.dralelor.vkt3;

public class Product {
    String task_name;
    String task_type;
    String task_url;
    int image;
    int wtype_image;
    int task_id;
    boolean box;

    /**
     * The argument order differs from the field order, and the id comes first.
     */
    Product(int _task_id, String _task_name, String _task_type, String _task_url, int _image, int _wtype_image, boolean _box) {
        task_name = _task_name;
        task_type = _task_type;
        task_url = _task_url;
        image = _image;
        wtype_image = _wtype_image;
        task_id = _task_id;
        box = _box;
    }
}
