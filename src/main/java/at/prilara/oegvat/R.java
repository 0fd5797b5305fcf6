package at.prilara.oegvat;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int colorPrimaryDarkDigitalberatung = 2131099761;
        public static final int colorPrimaryDigitalberatung = 2131099762;
        public static final int colorAccentDigitalberatung = 2131099751;
        public static final int colorBackgroundDigitalberatung = 2131099752;
        public static final int colorBackgroundWarning = 2131099754;
        public static final int colorTextBodyDigitalberatung = 2131099765;
        public static final int colorTextHeaderDigitalberatung = 2131099766;
        public static final int colorBackgroundQrScannerDigitalberatung = 2131099753;
        public static final int colorMaskQrScanner = 2131099758;
        public static final int colorResultPointsQrScanner = 2131099763;
        public static final int colorButtonPositive = 2131099756;
        public static final int colorButtonNegative = 2131099755;

        private color() {
        }
    }

    public static final class dimen {
        public static final int default_margin = 2131165288;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_fingerprint = 2131230885;
        public static final int ic_fingerprint_error = 2131230887;
        public static final int ic_fingerprint_success = 2131230889;
        public static final int ic_baseline_close_white_24 = 2131230879;
        public static final int ic_camera_outline = 2131230882;
        public static final int ic_baseline_expand_less_24 = 2131230880;
        public static final int ic_baseline_expand_more_24 = 2131230881;
        public static final int logo_id_austria = 2131230915;
        public static final int ic_idaustria_logo_button = 2131230890;

        private drawable() {
        }
    }

    public static final class font {
        public static final int sourcesanspro_regular = 2131296257;
        public static final int sourcesanspro_semibold = 2131296258;

        private font() {
        }
    }

    public static final class id {
        public static final int tvUserConsentBasicInfoHeader = 2131362558;
        public static final int tvUserConsentBasicInfoFriendlyName = 2131362557;
        public static final int tvUserConsentBasicInfoUniqueId = 2131362559;
        public static final int filler_layout = 2131362074;
        public static final int button_container = 2131361954;
        public static final int consentSpLogo = 2131361985;
        public static final int a_service_of_text = 2131361806;
        public static final int id_austria_logo = 2131362126;
        public static final int main_text = 2131362184;
        public static final int llUserConsentAttributes = 2131362177;
        public static final int tvUserConsentAttributesHeader = 2131362556;
        public static final int hidden_UID = 2131362110;
        public static final int store_consent_checkbox = 2131362447;
        public static final int bt_cancel = 2131361940;
        public static final int bt_login = 2131361941;
        public static final int btReleaseAttributes = 2131361923;
        public static final int header_text = 2131362106;
        public static final int spacer = 2131362427;

        public static final int fragment_biometric_include = 2131362091;
        public static final int zxing_barcode_scanner = 2131362610;
        public static final int fragment_consent_include = 2131362092;
        public static final int bootloader_confirm_button = 2131361892;
        public static final int bootloader_cancel_button = 2131361891;
        public static final int rbGroup = 2131362340;
        public static final int rbEid = 2131362339;
        public static final int buttonPanel = 2131361950;
        public static final int bootloader_container = 2131361893;
        public static final int bootloader_description = 2131361894;
        public static final int bt_toggle_detail_text = 2131361942;

        private id() {
        }

        public static final int action_close = 2131361851;
        public static final int bootloader_buttonPanel = 2131361890;
        public static final int bootloader_head = 2131361895;
        public static final int constraintLayout = 2131361987;
        public static final int content_qrscanner_include = 2131361992;
        public static final int corner_left_bottom = 2131361996;
        public static final int corner_left_top = 2131361997;
        public static final int corner_right_bottom = 2131361998;
        public static final int corner_right_top = 2131361999;
        public static final int errorTextView = 2131362062;
        public static final int linearLayout = 2131362164;
        public static final int qr_scanner_fragment_container = 2131362335;
        public static final int root_buttonPanel = 2131362352;
        public static final int root_cancel_button = 2131362353;
        public static final int root_container = 2131362354;
        public static final int root_description = 2131362355;
        public static final int root_head = 2131362356;
        public static final int scrollview = 2131362372;
        public static final int toolbar = 2131362530;
        public static final int toolbar_title = 2131362531;
        public static final int tv_qr_hint_text = 2131362562;
        public static final int zxing_barcode_surface = 2131362611;
        public static final int zxing_viewfinder_view = 2131362621;
        public static final int cbUserConsentStoreConsent = 2131361961;
        public static final int cbUseMandate = 2131361960;
    }

    public static final class layout {
        public static final int content_qrscanner = 2131558444;
        public static final int dialog_consent = 2131558464;
        public static final int dialog_biometric = 2131558462;
        public static final int dialog_bootloader = 2131558463;
        public static final int dialog_rooted = 2131558466;
        public static final int fragment_consent = 2131558498;
        public static final int fragment_biometric = 2131558497;
        public static final int activity_qrscanner = 2131558440;
        public static final int fragment_qrscanner = 2131558530;
        public static final int custom_barcode_scanner = 2131558445;
        public static final int openid_mandate_selection = 2131558595;
        public static final int openid_user_consent = 2131558596;

        private layout() {
        }
    }

    public static final class menu {
        public static final int menu_qr_scanner = 2131689473;

        private menu() {
        }
    }

    public static final class raw {
        public static final int allowed_uri_host_endings = 2131886080;

        private raw() {
        }
    }

    public static final class string {
        public static final int qr_scanner_close = 2131952251;
        public static final int title_mandate_selection = 2131952380;
        public static final int qr_scanner_header_title_eu = 2131952252;
        public static final int consent_uid = 2131951821;
        public static final int qr_scanner_help_text_eu = 2131952253;
        public static final int consent_header = 2131951810;
        public static final int consent_text_consent = 2131951819;
        public static final int consent_text_info = 2131951820;
        public static final int consent_attributes_basedata = 2131951800;
        public static final int consent_biometric_digital = 2131951805;
        public static final int consent_biometric_service_of = 2131951807;
        public static final int consent_store_consent = 2131951818;
        public static final int consent_attributes_basedata_public = 2131951802;
        public static final int consent_attributes_basedata_private = 2131951801;
        public static final int consent_attributes_technical = 2131951804;
        public static final int consent_attributes_none = 2131951803;
        public static final int consent_attributes = 2131951799;
        public static final int consent_show = 2131951815;
        public static final int consent_hide = 2131951811;
        public static final int consent_close = 2131951809;
        public static final int pin_too_weak_error = 2131952239;
        public static final int consent_privacy = 2131951814;
        public static final int consent_login = 2131951813;
        public static final int consent_cancel = 2131951808;
        public static final int desc_fingerprint_icon = 2131951869;
        public static final int consent_biometric_id_austria_description = 2131951806;
        public static final int consent_show_more_button = 2131951816;
        public static final int consent_hide_info = 2131951812;
        public static final int consent_skip = 2131951817;
        public static final int fingerprint_cancel = 2131951929;
        public static final int title_userconsent = 2131952383;
        public static final int label_userconsent_attributes = 2131951968;
        public static final int label_userconsent_basic = 2131951969;
        public static final int label_userconsent_basic_friendlyname = 2131951970;
        public static final int label_userconsent_basic_uniqueid = 2131951971;
        public static final int label_userconsent_info = 2131951973;
        public static final int label_userconsent_consent = 2131951972;
        public static final int label_userconsent_store = 2131951975;
        public static final int label_userconsent_none = 2131951974;
        public static final int action_cancel = 2131951653;
        public static final int action_release = 2131951660;
        public static final int action_eidas = 2131951655;
        public static final int action_mobilephonesignature = 2131951659;

        public static final int action_select = 2131951661;
        public static final int action_eid = 2131951654;
        public static final int title_auth_selection = 2131952379;
        public static final int ipc_error_title = 2131951962;
        public static final int ipc_error_message = 2131951961;

        public static final int dialog_mandate_error = 2131951879;
        public static final int label_use_mandate = 2131951967;
        public static final int rootAlertButtonText = 2131952299;
        public static final int rootAlertDetailedMessage = 2131952300;
        public static final int rootAlertTitle = 2131952301;
        public static final int bootloaderAlertDetailedMessage = 2131951772;
        public static final int bootloaderAlertTitle = 2131951773;
        public static final int bootloaderAlertButtonCancel = 2131951770;
        public static final int bootloaderAlertButtonProceed = 2131951771;
        public static final int dialog_binding_create_cancel = 2131951875;
        public static final int dialog_error_title = 2131951878;
        public static final int dialog_error_message = 2131951877;
        public static final int dialog_binding_create_title = 2131951876;
        public static final int fingerprint_confirm = 2131951930;
        public static final int fingerprint_hint = 2131951940;
        public static final int fingerprint_recognized = 2131951944;
        public static final int fingerprint_not_recognized = 2131951941;
        public static final int fingerprint_error_lockout_permanent = 2131951937;
        public static final int dialog_auth_detail = 2131951872;
        public static final int dialog_auth_fingerprint_title = 2131951874;
        public static final int dialog_auth_extBiometrics_title = 2131951873;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_Androidapp_NoActionBar = 2132017786;
        public static final int Theme_Androidapp_PopupOverlay = 2132017787;
        public static final int Theme_Digitalberatung = 2132017816;
        public static final int Theme_Digitalberatung_AppBarOverlay = 2132017817;
        public static final int Theme_Digitalberatung_WhiteBiometricAppBar = 2132017818;
        public static final int Dialog = 2132017470;
        public static final int FullscreenDialog = 2132017476;
        public static final int consentHeaderTextStyle = 2132018380;
        public static final int consentTitleTextStyle = 2132018381;
        public static final int normalTextStyle = 2132018382;

        private style() {
        }
    }

    public static final class xml {
        public static final int service_apps_permissions = 2132148229;
        public static final int mds_jwt_keys = 2132148225;

        private xml() {
        }
    }
}
