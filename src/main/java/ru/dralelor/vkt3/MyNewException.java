package ru.dralelor.vkt3;

/**
 * Класс MyNewException.java
 * ---------------
 * Класс MyNewException нужен нам, чтобы выкидывать исключения на уровне нашего приложения
 */

public class MyNewException extends RuntimeException {

    /**
     * Unchecked, so it can be thrown or stored without being declared.
     */
    public MyNewException() {
        super();
    }

    public MyNewException(String message) {
        super(message);
    }

}
