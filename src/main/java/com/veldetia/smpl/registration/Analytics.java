package com.veldetia.smpl.registration;

/**
 * Events the registration screens post on the default EventBus when a screen shows (..._SCREEN)
 * and when the user moves on from it (..._CHECK); RegistrationFunnel records them.
 */
public final class Analytics {

    public static final class AnalyticsEvent {

        public enum ScreenEventType {
            WELCOME_SCREEN,
            WELCOME_CHECK,
            TEC_SCREEN,
            TEC_CHECK,
            PERMISSIONS_SCREEN,
            PERMISSIONS_CHECK,
            PHONE_NUMBER_SCREEN,
            PHONE_NUMBER_CHECK,
            PROMO_CODE_SCREEN,
            PROMO_CODE_CHECK,
            REGISTRATION_DONE_SCREEN,
            REGISTRATION_DONE_CHECK,
            REGISTRATION_FAILED_SCREEN,
            REGISTRATION_FAILED_CHECK,
            TUTORIAL_SCREEN,
            TUTORIAL_CHECK_PACKET,
            TUTORIAL_CHECK_PURCHASE,
            TUTORIAL_CHECK_DONE
        }

        public final ScreenEventType type;

        public AnalyticsEvent(ScreenEventType type) {
            this.type = type;
        }
    }
}
