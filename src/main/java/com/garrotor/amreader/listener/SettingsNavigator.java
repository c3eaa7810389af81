/*
 * One argument-free call per screen: account, storage, navigation help, terms and privacy.
 */
package com.garrotor.amreader.listener;

/**
 * Opens the settings screens.
 */
public interface SettingsNavigator {
    void showAccountSettings();

    void showManageStorage();

    void showHowToNavigate();

    void showTermsOfService();

    void showPrivacyPolicy();
}
