package at.prilara.eidappandroid;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int colorAccent = 2131099750;
        public static final int colorFailure = 2131099757;
        public static final int colorPrimary = 2131099759;
        public static final int colorPrimaryDark = 2131099760;
        public static final int colorSuccess = 2131099764;
        public static final int colorWarning = 2131099767;
        public static final int ic_launcher_background = 2131099816;
        public static final int ic_share_oidc_background = 2131099817;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165268;
        public static final int activity_vertical_margin = 2131165269;
        public static final int appbar_padding_top = 2131165270;
        public static final int fab_margin = 2131165339;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_foreground = 2131230892;
        public static final int ic_share_oidc_foreground = 2131230905;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131361852;
        public static final int appbar = 2131361876;
        public static final int btActivateVdaComp = 2131361911;
        public static final int btBindingCheck = 2131361912;
        public static final int btBindingCopyAppId = 2131361913;
        public static final int btBindingCreate = 2131361914;
        public static final int btBindingCreateMds = 2131361915;
        public static final int btBindingCreateQrEidas = 2131361916;
        public static final int btBindingDestroy = 2131361917;
        public static final int btBindingGenAppId = 2131361918;
        public static final int btBindingRevoke = 2131361919;
        public static final int btDeactivateVdaComp = 2131361920;
        public static final int btLog = 2131361921;
        public static final int btLogId = 2131361922;
        public static final int btSettingsAsitDev = 2131361924;
        public static final int btSettingsAsitTest = 2131361925;
        public static final int btSettingsDryRunExtended = 2131361926;
        public static final int btSettingsDryRunInitial = 2131361927;
        public static final int btSettingsEidProd = 2131361928;
        public static final int btSettingsEidQS = 2131361929;
        public static final int btSettingsEidTest = 2131361930;
        public static final int btSettingsMds = 2131361931;
        public static final int btStartAuthMds = 2131361932;
        public static final int btStartAuthOpenId = 2131361933;
        public static final int btStartAuthSaml = 2131361934;
        public static final int btVdaContractInfo = 2131361935;
        public static final int btVdaEidRegStatus = 2131361936;
        public static final int btVdaEnvironment = 2131361937;
        public static final int btVdaSignatures = 2131361938;
        public static final int btVdaStatus = 2131361939;
        public static final int container = 2131361989;
        public static final int edBindingUrl = 2131362045;
        public static final int edOpenIdSpUrl = 2131362046;
        public static final int edSamlSpUrl = 2131362047;
        public static final int fab = 2131362068;
        public static final int layout1 = 2131362155;
        public static final int layout2 = 2131362156;
        public static final int main_content = 2131362182;
        public static final int oegvProgressBar = 2131362272;
        public static final int progressBar = 2131362300;
        public static final int scrollView2 = 2131362369;
        public static final int settings_container = 2131362402;
        public static final int spMoaVda = 2131362426;
        public static final int swBindingRevokeCallVda = 2131362453;
        public static final int swHideConsent = 2131362454;
        public static final int swOpenExt = 2131362455;
        public static final int tabItem = 2131362457;
        public static final int tabItem2 = 2131362458;
        public static final int tabItem3 = 2131362459;
        public static final int tabItem4 = 2131362460;
        public static final int tabs = 2131362462;
        public static final int toolbar = 2131362530;
        public static final int tvBindingInfo = 2131362544;
        public static final int tvBindingMessage = 2131362545;
        public static final int tvBindingService = 2131362546;
        public static final int tvBuildInfo = 2131362547;
        public static final int tvLog = 2131362550;
        public static final int tvMoaVda = 2131362551;
        public static final int tvOpenIdSp = 2131362552;
        public static final int tvSamlSp = 2131362553;
        public static final int tvSettingsLoad = 2131362554;
        public static final int tvVdaMessage = 2131362560;
        public static final int tvVdaStatus = 2131362561;
        public static final int viewPager = 2131362585;
        public static final int webViewAction = 2131362598;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_log = 2131558431;
        public static final int activity_main = 2131558432;
        public static final int activity_openid = 2131558439;
        public static final int content_log = 2131558443;
        public static final int fragment_auth_action = 2131558495;
        public static final int fragment_binding_action = 2131558496;
        public static final int fragment_settings = 2131558531;
        public static final int fragment_vda_action = 2131558533;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131755008;
        public static final int ic_launcher_round = 2131755009;
        public static final int ic_share_oidc = 2131755010;
        public static final int ic_share_oidc_round = 2131755011;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int action_auth_hide_consent = 2131951644;
        public static final int action_auth_open_ext = 2131951645;
        public static final int action_binding_create = 2131951646;
        public static final int action_binding_create_eidas = 2131951647;
        public static final int action_binding_create_mds = 2131951648;
        public static final int action_binding_destroy = 2131951649;
        public static final int action_binding_destroy_call_vda = 2131951650;
        public static final int action_binding_revoke = 2131951651;
        public static final int action_binding_status = 2131951652;
        public static final int action_log = 2131951656;
        public static final int action_mds_auth = 2131951658;
        public static final int action_set_urls_to = 2131951662;
        public static final int action_start_auth = 2131951663;
        public static final int action_start_openid = 2131951664;
        public static final int action_vda_activate = 2131951665;
        public static final int action_vda_contractinfo = 2131951666;
        public static final int action_vda_deactivate = 2131951667;
        public static final int action_vda_eid_regstatus = 2131951668;
        public static final int action_vda_environment = 2131951669;
        public static final int action_vda_signatures = 2131951670;
        public static final int action_vda_status = 2131951671;
        public static final int app_name = 2131951674;
        public static final int label_binding_url = 2131951964;
        public static final int label_openid_sp = 2131951965;
        public static final int label_saml_sp = 2131951966;
        public static final int log_loading = 2131951987;
        public static final int log_loading_failed = 2131951988;
        public static final int tab_text_1 = 2131952359;
        public static final int tab_text_2 = 2131952360;
        public static final int tab_text_3 = 2131952361;
        public static final int tab_text_4 = 2131952362;
        public static final int title_activity_log = 2131952377;
        public static final int title_activity_oegv = 2131952378;
        public static final int title_share_menu = 2131952382;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2132017173;
        public static final int AppTheme_AppBarOverlay = 2132017174;
        public static final int AppTheme_NoActionBar = 2132017175;
        public static final int AppTheme_PopupOverlay = 2132017176;

        private style() {
        }
    }
}
