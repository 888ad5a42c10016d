package ru.dralelor.vkt3;

/**
 * Screen "rules of use": AboutProgramm's screen with the rules text. It opens from the menus of every
 * screen, the login screen included.
 */
public class UseRules extends AboutProgramm {

    public UseRules() {
        layoutId = R.layout.activity_use_rules;
        toolbarId = R.id.use_rules_toolbar;
        ownMenuItemId = R.id.action_use_rules;
    }
}
