/*
 * Maps names to int ids, with one nested class per kind of resource, so callers write
 * ResourceIds.color.gold or ResourceIds.layout.activity_home rather than bare numbers. Every class
 * here is final and has a private constructor, so the static fields are all there is to use. In
 * each nested class the fields appear in character-code order of their names, and their values
 * rise in that same order. The classes' value ranges rise in declaration order and never overlap,
 * so no two fields share a value. The fields are static but not final, so they are not
 * compile-time constants and each use reads the field.
 */
package com.Brileren.supremoplay;

/**
 * Holder for the app's resource ids.
 */
public final class ResourceIds {

    /**
     * Private, so no instance can be created from outside; with the class also final, it serves
     * only as a namespace that holds the nested groups and cannot be subclassed.
     */
    private ResourceIds() {
    }

    /**
     * Holds animation ids. anim_pulse is its only entry, and its value, 2130771980, is the lowest
     * in the whole class. Being a static nested class, it is reached as ResourceIds.anim without
     * any outer instance.
     */
    public static final class anim {
        /**
         * Because this field is not final, a switch such as case ResourceIds.anim.anim_pulse: does
         * not compile, since case labels need constant expressions. Code that branches on these
         * ids must compare with if and else against the field. The same holds for every field
         * below.
         */
        public static int anim_pulse = 2130771980;
        /**
         * The private constructor blocks instantiation of this namespace class. Every nested group
         * below closes itself the same way, so none of them can be created with new.
         */
        private anim() {
        }
    }

    /**
     * Color ids, ordered by name. Values are not contiguous: ic_launcher_background is 2131099767,
     * while the next entry, movies_bg_bottom, is 2131100538. No id here can therefore be derived
     * from a neighbour by adding an offset, and each must be referenced by its own field.
     */
    public static final class color {
        /**
         * black and vinyl_black, like white and vinyl_white, are separate entries with different
         * values (2131099681 against 2131100634, 2131100654 against 2131100653). Swapping one name
         * for the other changes which resource the id refers to.
         */
        public static int black = 2131099681;
        public static int button_bg_selector = 2131099688;
        public static int button_border_default = 2131099689;
        public static int button_stroke_selector = 2131099692;
        public static int button_text_default = 2131099693;
        public static int button_text_selector = 2131099694;
        public static int card_background = 2131099697;
        public static int card_bg = 2131099698;
        public static int card_border = 2131099699;
        public static int card_hover_border = 2131099700;
        public static int card_stroke_color = 2131099701;
        public static int category_focus_bg = 2131099706;
        public static int epg_overlay_bg = 2131099749;
        public static int epg_panel_bg = 2131099750;
        public static int focus_border_fallback = 2131099760;
        public static int gold = 2131099763;
        public static int gray_light = 2131099764;
        /**
         * Shares its simple name with drawable.ic_launcher_background, but the values differ
         * (2131099767 against 2131231081). Only the enclosing class tells them apart, and
         * statically importing both fields would make the bare name ambiguous wherever it is used.
         */
        public static int ic_launcher_background = 2131099767;
        /**
         * The three movies_bg_* entries are consecutive, 2131100538 to 2131100540, and sort
         * bottom, mid, top by name. The listing order follows the alphabet and says nothing about
         * how they are laid out.
         */
        public static int movies_bg_bottom = 2131100538;
        public static int movies_bg_mid = 2131100539;
        public static int movies_bg_top = 2131100540;
        public static int movies_category_focus = 2131100541;
        public static int movies_continue_focus = 2131100542;
        public static int movies_grid_focus = 2131100543;
        public static int movies_hero_focus = 2131100544;
        public static int primary_fallback = 2131100605;
        public static int status_finished_bg = 2131100618;
        public static int status_finished_text = 2131100619;
        public static int status_live_bg = 2131100620;
        public static int status_live_text = 2131100621;
        public static int text_secondary = 2131100628;
        public static int timeline_gutter_bg = 2131100629;
        /**
         * transparent and transparent_black sit next to each other as distinct ids, 2131100632 and
         * 2131100633. The shorter name sorts first because it is a prefix of the longer one.
         */
        public static int transparent = 2131100632;
        public static int transparent_black = 2131100633;
        /**
         * The vinyl_* block runs from 2131100634 to 2131100653 without gaps. vinyl_gold precedes
         * vinyl_gold_dark and vinyl_gold_light because a prefix sorts before its extensions, and
         * the vinyl_label_* entries fall between vinyl_green and vinyl_light_grey purely by name
         * order.
         */
        public static int vinyl_black = 2131100634;
        public static int vinyl_blue = 2131100635;
        public static int vinyl_dark_grey = 2131100636;
        public static int vinyl_gold = 2131100637;
        public static int vinyl_gold_dark = 2131100638;
        public static int vinyl_gold_light = 2131100639;
        public static int vinyl_gradient_end = 2131100640;
        public static int vinyl_gradient_start = 2131100641;
        public static int vinyl_green = 2131100642;
        public static int vinyl_label_black = 2131100643;
        public static int vinyl_label_blue = 2131100644;
        public static int vinyl_label_green = 2131100645;
        public static int vinyl_label_red = 2131100646;
        public static int vinyl_light_grey = 2131100647;
        public static int vinyl_medium_grey = 2131100648;
        public static int vinyl_red = 2131100649;
        public static int vinyl_text_hint = 2131100650;
        public static int vinyl_text_primary = 2131100651;
        public static int vinyl_text_secondary = 2131100652;
        public static int vinyl_white = 2131100653;
        public static int white = 2131100654;
        private color() {
        }
    }

    /**
     * Dimension ids. The home_chip_* entries run from 2131165375 to 2131165378 with no gaps. The
     * values then jump to 2131166246 for retro_carousel_padding_h, so the group is not one
     * continuous run.
     */
    public static final class dimen {
        public static int home_chip_min_width = 2131165375;
        public static int home_chip_padding_h = 2131165376;
        public static int home_chip_padding_v = 2131165377;
        public static int home_chip_text_size = 2131165378;
        public static int retro_carousel_padding_h = 2131166246;
        /**
         * rom_card_height, rom_card_image_height and rom_card_width are three separate ids. The
         * image height sits between the two card sizes only because 'h' precedes 'i', which
         * precedes 'w'.
         */
        public static int rom_card_height = 2131166247;
        public static int rom_card_image_height = 2131166248;
        public static int rom_card_width = 2131166249;
        private dimen() {
        }
    }

    /**
     * Drawable ids, the second-largest group, in the same name order. A name ending in _default,
     * _selector or _focus is an entry separate from its base name; for example, bg_category_chip
     * is 2131230854 and bg_category_chip_default is 2131230855. Since both are plain ints, passing
     * one where the other is meant still compiles.
     */
    public static final class drawable {
        public static int adult_category = 2131230840;
        public static int adult_fundo = 2131230841;
        public static int amazon_prime = 2131230842;
        public static int animes = 2131230843;
        public static int apple_tv = 2131230844;
        public static int banner = 2131230847;
        public static int bg_adult_movie_placeholder = 2131230848;
        public static int bg_card_cartridge = 2131230849;
        public static int bg_card_cd = 2131230850;
        public static int bg_card_disk = 2131230851;
        public static int bg_card_inner_shadow = 2131230852;
        public static int bg_card_title_gradient = 2131230853;
        public static int bg_category_chip = 2131230854;
        public static int bg_category_chip_default = 2131230855;
        public static int bg_channel_logo = 2131230856;
        public static int bg_continue_card = 2131230857;
        public static int bg_continue_card_default = 2131230858;
        public static int bg_continue_image_round = 2131230859;
        public static int bg_detail_info_overlay = 2131230860;
        public static int bg_dialog_button_selector = 2131230861;
        public static int bg_dialog_channel_item_default = 2131230862;
        public static int bg_dialog_golden = 2131230863;
        public static int bg_emulator_image = 2131230864;
        public static int bg_epg_overlay_gradient = 2131230865;
        public static int bg_epg_program = 2131230866;
        public static int bg_epg_program_current = 2131230867;
        public static int bg_epg_program_past = 2131230868;
        public static int bg_episode_badge = 2131230869;
        public static int bg_episode_item_selector = 2131230870;
        public static int bg_episode_number_badge = 2131230871;
        public static int bg_exit_button_selector = 2131230872;
        public static int bg_exit_dialog = 2131230873;
        public static int bg_game_card_new = 2131230874;
        public static int bg_hero_badge = 2131230875;
        public static int bg_hero_card = 2131230876;
        public static int bg_hero_card_default = 2131230877;
        public static int bg_hero_gradient = 2131230878;
        public static int bg_hero_image_round = 2131230879;
        public static int bg_info_chip = 2131230880;
        public static int bg_info_osd = 2131230881;
        public static int bg_jogo_card = 2131230882;
        public static int bg_jogo_card_default = 2131230883;
        public static int bg_jogo_inner = 2131230884;
        public static int bg_kids_badge = 2131230885;
        public static int bg_kids_card_default = 2131230886;
        public static int bg_kids_movie_badge = 2131230887;
        public static int bg_kids_series_badge = 2131230888;
        public static int bg_league_filter = 2131230889;
        public static int bg_listening_indicator = 2131230890;
        public static int bg_live_badge = 2131230891;
        public static int bg_movie_detail_gradient = 2131230892;
        public static int bg_movie_detail_gradient_horizontal = 2131230893;
        public static int bg_movie_detail_gradient_vertical = 2131230894;
        public static int bg_movie_detail_modal = 2131230895;
        public static int bg_movie_grid_card = 2131230896;
        public static int bg_movie_grid_default = 2131230897;
        public static int bg_movie_grid_gradient = 2131230898;
        public static int bg_movie_image_round = 2131230899;
        public static int bg_movies_gradient = 2131230900;
        public static int bg_notification_badge = 2131230901;
        public static int bg_notification_badge_red = 2131230902;
        public static int bg_notification_item = 2131230903;
        public static int bg_pagination_button = 2131230904;
        public static int bg_plot_container = 2131230905;
        public static int bg_rating_badge = 2131230906;
        public static int bg_remove_button = 2131230907;
        /**
         * bg_remove_button_focus and bg_remove_button_focused differ only in their final letters,
         * yet they carry different values, 2131230908 and 2131230909, so the exact spelling
         * decides which drawable is referenced.
         */
        public static int bg_remove_button_focus = 2131230908;
        public static int bg_remove_button_focused = 2131230909;
        public static int bg_remove_button_selector = 2131230910;
        public static int bg_remove_button_text = 2131230911;
        public static int bg_retro_cartridge = 2131230912;
        public static int bg_retro_disc = 2131230913;
        public static int bg_retro_gradient = 2131230914;
        public static int bg_retro_shape = 2131230915;
        public static int bg_rom_title_overlay = 2131230916;
        public static int bg_round_button = 2131230917;
        public static int bg_search_chip = 2131230918;
        public static int bg_search_chip_default = 2131230919;
        public static int bg_search_type_badge = 2131230920;
        public static int bg_season_chip_default = 2131230921;
        public static int bg_season_chip_selector = 2131230922;
        public static int bg_season_item_selector = 2131230923;
        public static int bg_seasons_dialog = 2131230924;
        public static int bg_series_category_chip = 2131230925;
        public static int bg_series_category_chip_default = 2131230926;
        public static int bg_series_gradient = 2131230927;
        public static int bg_status_badge = 2131230928;
        public static int bg_store_gradient = 2131230929;
        public static int bg_xxx_badge = 2131230930;
        public static int bg_xxx_category_default = 2131230931;
        /**
         * brasil_paralelo (2131230932) is followed by btn_kids at 2131230937, which leaves a gap
         * of four unused values. The values are sparse even inside one alphabetical stretch.
         */
        public static int brasil_paralelo = 2131230932;
        public static int btn_kids = 2131230937;
        public static int button_primary = 2131230942;
        public static int button_success = 2131230943;
        public static int card_background_selector = 2131230944;
        public static int card_focus_border = 2131230945;
        public static int channel_category_default_bg = 2131230946;
        public static int channel_category_selector = 2131230947;
        public static int continue_card_overlay = 2131230948;
        public static int desenhos = 2131230949;
        public static int discovery_plus = 2131230955;
        public static int disney = 2131230956;
        public static int doramas = 2131230957;
        public static int dramas_turcos = 2131230958;
        public static int edittext_background = 2131230959;
        public static int exclusivas = 2131230960;
        public static int fundo = 2131231042;
        public static int fundo_esportes = 2131231043;
        public static int fundo_kids = 2131231044;
        public static int globoplay = 2131231045;
        public static int gradient_card_overlay_kids = 2131231046;
        public static int gradient_continue_overlay = 2131231047;
        public static int gradient_continue_overlay_kids = 2131231048;
        public static int gradient_hero_overlay = 2131231049;
        public static int gradient_hero_overlay_kids = 2131231050;
        public static int gradient_series_card_overlay = 2131231051;
        public static int gradient_series_detail_overlay = 2131231052;
        public static int gradient_store_overlay = 2131231053;
        public static int gradient_xxx_overlay = 2131231054;
        public static int hbo_max = 2131231055;
        public static int home_background_gradient = 2131231056;
        public static int home_card_frame = 2131231057;
        public static int home_chip_default_bg = 2131231058;
        public static int home_chip_selected_bg = 2131231059;
        public static int home_chip_selector = 2131231060;
        public static int home_header_button_bg = 2131231061;
        public static int home_header_capsule = 2131231062;
        public static int home_logo_accent = 2131231063;
        public static int home_logo_badge = 2131231064;
        public static int home_logo_frame = 2131231065;
        public static int home_option_background = 2131231066;
        public static int ic_close = 2131231076;
        public static int ic_download = 2131231077;
        /**
         * Shares its simple name with color.ic_launcher_background. The foreground entry on the
         * next line likewise shares its name with mipmap.ic_launcher_foreground. In each pair the
         * values differ, so the qualifying nested class is what selects the resource kind.
         */
        public static int ic_launcher_background = 2131231081;
        public static int ic_launcher_foreground = 2131231082;
        public static int ic_live_dot = 2131231083;
        public static int ic_live_signal = 2131231084;
        public static int ic_live_tv = 2131231085;
        public static int ic_lock = 2131231086;
        public static int ic_lock_gold = 2131231087;
        public static int ic_movie = 2131231091;
        public static int ic_notification_bell = 2131231097;
        public static int ic_play = 2131231098;
        public static int ic_refresh = 2131231099;
        public static int ic_search = 2131231100;
        public static int ic_settings_gear = 2131231102;
        public static int ic_skip_next = 2131231103;
        public static int ic_star = 2131231104;
        public static int ic_store = 2131231105;
        public static int ic_update = 2131231106;
        public static int ic_video_library = 2131231107;
        public static int icone_pultra = 2131231108;
        public static int login_background_gradient = 2131231109;
        public static int login_background_streaming = 2131231110;
        public static int login_button_gradient = 2131231111;
        public static int login_card_background = 2131231112;
        public static int login_field_bg = 2131231113;
        public static int login_field_stroke = 2131231114;
        public static int nat_geo = 2131231174;
        public static int netflix = 2131231176;
        public static int novelas = 2131231190;
        public static int novelas_mexicanas = 2131231191;
        public static int paramount = 2131231192;
        public static int player_button_background = 2131231193;
        public static int reality_show = 2131231194;
        public static int rounded_background = 2131231195;
        public static int selector_kids_continue_stroke = 2131231196;
        public static int selector_kids_hero_stroke = 2131231197;
        public static int selector_kids_movie_stroke = 2131231198;
        public static int selector_kids_series_stroke = 2131231199;
        public static int selector_xxx_grid_stroke = 2131231200;
        public static int selector_xxx_sidebar_stroke = 2131231201;
        public static int star = 2131231202;
        public static int star_z = 2131231203;
        public static int time_badge_background = 2131231205;
        public static int vinyl_background = 2131231208;
        public static int vinyl_label_background = 2131231209;
        public static int vinyl_record = 2131231210;
        public static int vinyl_star = 2131231211;
        public static int weather_card_outline = 2131231212;
        public static int xxx = 2131231213;
        public static int xxx_lock = 2131231214;
        private drawable() {
        }
    }

    /**
     * View ids, the largest group. All groups hand out plain ints with no type attached, so the
     * compiler accepts a layout or color id wherever a view id is expected. The nested class named
     * in each reference is the only check that the right kind of id is used.
     */
    public static final class id {
        public static int adultCard = 2131361865;
        public static int adultImage = 2131361866;
        public static int adultTitle = 2131361867;
        public static int appContainer = 2131361878;
        public static int appDescription = 2131361879;
        public static int appIcon = 2131361880;
        public static int appName = 2131361881;
        public static int backdropImage = 2131361893;
        /**
         * btn0 to btn9 run from 2131361906 to 2131361915 with no gaps. Digits sort before
         * capitals, so btnCancel follows directly at 2131361916. Computing btn0 + n therefore
         * works for n from 0 to 9, but btn0 + 10 lands on btnCancel. Reading each field by name
         * avoids relying on this spacing.
         */
        public static int btn0 = 2131361906;
        public static int btn1 = 2131361907;
        public static int btn2 = 2131361908;
        public static int btn3 = 2131361909;
        public static int btn4 = 2131361910;
        public static int btn5 = 2131361911;
        public static int btn6 = 2131361912;
        public static int btn7 = 2131361913;
        public static int btn8 = 2131361914;
        public static int btn9 = 2131361915;
        public static int btnCancel = 2131361916;
        public static int btnCancelDownload = 2131361917;
        public static int btnClear = 2131361918;
        public static int btnClose = 2131361919;
        public static int btnConfirm = 2131361920;
        public static int btnFavorite = 2131361921;
        public static int btnNextPage = 2131361922;
        public static int btnOk = 2131361923;
        public static int btnPlay = 2131361924;
        public static int btnPrevPage = 2131361925;
        public static int btnUpdate = 2131361926;
        public static int buttonAbout = 2131361927;
        public static int buttonCheckUpdate = 2131361928;
        public static int buttonClearCache = 2131361929;
        public static int buttonFavorites = 2131361930;
        public static int buttonLogout = 2131361931;
        public static int buttonNotifications = 2131361932;
        public static int buttonQuickXxx = 2131361934;
        public static int buttonRefresh = 2131361935;
        public static int buttonSearch = 2131361936;
        public static int buttonSettings = 2131361937;
        public static int buttonStore = 2131361938;
        public static int buttonUpdate = 2131361939;
        public static int castContainer = 2131361945;
        public static int categoriesContainer = 2131361946;
        public static int categoriesRecyclerView = 2131361947;
        public static int categoryCard = 2131361948;
        public static int categoryChip = 2131361949;
        public static int categoryChipBadge = 2131361950;
        public static int categoryChipImage = 2131361951;
        public static int categoryChipRoot = 2131361952;
        public static int categoryChipText = 2131361953;
        public static int categoryContainer = 2131361954;
        public static int categoryIcon = 2131361955;
        public static int categoryNameTextView = 2131361956;
        public static int categoryText = 2131361957;
        public static int channelCard = 2131361966;
        public static int channelFavoriteIcon = 2131361967;
        public static int channelIcon = 2131361968;
        public static int channelLiveIcon = 2131361969;
        public static int channelLogo = 2131361970;
        public static int channelLogoImageView = 2131361971;
        public static int channelName = 2131361972;
        public static int channelNameTextView = 2131361973;
        public static int channelProgramTextView = 2131361974;
        public static int channelProgressBar = 2131361975;
        public static int channelText = 2131361976;
        public static int channelsEmptyTextView = 2131361977;
        public static int channelsProgressBar = 2131361978;
        public static int channelsRecyclerView = 2131361979;
        public static int chipContainer = 2131361982;
        public static int chipIcon = 2131361983;
        public static int chipText = 2131361984;
        public static int continueBackdrop = 2131362001;
        public static int continueCard = 2131362002;
        public static int continueCardImage = 2131362003;
        public static int continueCardOverlay = 2131362004;
        public static int continueCardRoot = 2131362005;
        public static int continueContainer = 2131362006;
        public static int continueEmptyTextView = 2131362007;
        public static int continueImage = 2131362008;
        /**
         * continueProgress (2131362009), continueProgressBar (2131362010) and continueProgressText
         * (2131362011) are three different ids, as are the several continueTitle* variants. Names
         * that share a prefix still refer to distinct views.
         */
        public static int continueProgress = 2131362009;
        public static int continueProgressBar = 2131362010;
        public static int continueProgressText = 2131362011;
        public static int continueRecyclerView = 2131362012;
        public static int continueSeasonEpisodeText = 2131362013;
        public static int continueSection = 2131362014;
        public static int continueSubtitle = 2131362015;
        public static int continueText = 2131362016;
        public static int continueTimeText = 2131362017;
        public static int continueTitle = 2131362018;
        public static int continueTitleText = 2131362019;
        public static int continueTitleTextView = 2131362020;
        public static int continueWatchingContainer = 2131362021;
        public static int continueWatchingRecycler = 2131362022;
        public static int continueWatchingTitle = 2131362023;
        public static int controlHintsBody = 2131362025;
        public static int controlHintsContainer = 2131362026;
        public static int controlHintsTitle = 2131362027;
        public static int countText = 2131362030;
        public static int creatorContainer = 2131362033;
        public static int detailActions = 2131362050;
        public static int detailBackdrop = 2131362051;
        public static int detailBackdropContainer = 2131362052;
        public static int detailCast = 2131362053;
        public static int detailCreator = 2131362054;
        public static int detailDirector = 2131362055;
        public static int detailFavorite = 2131362056;
        public static int detailGenres = 2131362057;
        public static int detailInfo = 2131362058;
        public static int detailLoadingOverlay = 2131362059;
        public static int detailLogo = 2131362060;
        public static int detailPlay = 2131362061;
        public static int detailPlot = 2131362062;
        public static int detailRating = 2131362063;
        public static int detailRelease = 2131362064;
        public static int detailRuntime = 2131362065;
        public static int detailSubtitle = 2131362066;
        public static int detailSuggestedRecycler = 2131362067;
        public static int detailSuggestionsLabel = 2131362068;
        public static int detailSynopsis = 2131362069;
        public static int detailTagline = 2131362070;
        public static int detailTitle = 2131362071;
        public static int detailYear = 2131362072;
        public static int dialogCancelButton = 2131362073;
        public static int dialogCard = 2131362074;
        public static int dialogConfirmButton = 2131362075;
        public static int dialogMessage = 2131362076;
        public static int dialogTitle = 2131362077;
        public static int directorContainer = 2131362081;
        public static int downloadButton = 2131362087;
        public static int downloadProgress = 2131362088;
        public static int downloadProgressBar = 2131362089;
        public static int downloadStatus = 2131362090;
        public static int downloadTitle = 2131362091;
        /**
         * emptyText, channelsEmptyTextView, continueEmptyTextView, favEmptyTextView,
         * searchEmptyView and storeEmptyView all have distinct values. A reference must name the
         * exact entry that its layout uses.
         */
        public static int emptyText = 2131362110;
        public static int epgGridLinesContainer = 2131362117;
        public static int epgHorizontalScroll = 2131362118;
        public static int epgRowContainer = 2131362119;
        public static int epgTimeHeader = 2131362120;
        public static int epgTimelineContainer = 2131362121;
        public static int epgTimelineRecyclerView = 2131362122;
        public static int episodeCard = 2131362123;
        public static int episodeDuration = 2131362124;
        public static int episodeNumber = 2131362125;
        public static int episodePlot = 2131362126;
        public static int episodeThumbnail = 2131362127;
        public static int episodeTitle = 2131362128;
        public static int episodesRecyclerView = 2131362129;
        public static int errorMessage = 2131362130;
        public static int errorTextView = 2131362131;
        public static int exo_next_episode = 2131362159;
        public static int favBackButton = 2131362188;
        public static int favBgImageView = 2131362189;
        public static int favCardImage = 2131362190;
        public static int favCardRemoveButton = 2131362191;
        public static int favCardTitle = 2131362192;
        public static int favCardTypeBadge = 2131362193;
        public static int favCountText = 2131362194;
        public static int favEmptyTextView = 2131362195;
        public static int favProgressBar = 2131362196;
        public static int favRecyclerView = 2131362197;
        public static int favoriteButton = 2131362198;
        public static int focusBorder = 2131362214;
        public static int footerDivider = 2131362215;
        public static int genreChip = 2131362220;
        public static int genreText = 2131362221;
        public static int gradientHorizontal = 2131362225;
        public static int gradientVertical = 2131362226;
        public static int gridContainer = 2131362229;
        public static int gridRecyclerView = 2131362230;
        public static int headerClock = 2131362234;
        public static int headerDivider = 2131362235;
        public static int headerTitle = 2131362236;
        public static int heroBackdrop = 2131362238;
        public static int heroCard = 2131362239;
        public static int heroContainer = 2131362240;
        public static int heroImage = 2131362241;
        public static int heroPlot = 2131362242;
        public static int heroRating = 2131362243;
        public static int heroTitle = 2131362244;
        public static int heroType = 2131362245;
        public static int heroViewPager = 2131362246;
        public static int homeBackgroundImageView = 2131362252;
        public static int homeLogoImageView = 2131362253;
        public static int infoContainer = 2131362267;
        public static int infoOsdChannelName = 2131362268;
        public static int infoOsdContainer = 2131362269;
        public static int infoOsdContent = 2131362270;
        public static int infoOsdDescription = 2131362271;
        public static int infoOsdLogo = 2131362272;
        public static int infoOsdNextProgram = 2131362273;
        public static int infoOsdProgram = 2131362274;
        public static int infoOsdProgress = 2131362275;
        public static int infoOsdRating = 2131362276;
        public static int infoOsdSchedule = 2131362277;
        public static int jogoCard = 2131362283;
        public static int jogosRecyclerView = 2131362284;
        public static int kidsProgressBar = 2131362287;
        public static int leagueIcon = 2131362290;
        public static int leagueName = 2131362291;
        public static int leaguesRecyclerView = 2131362292;
        public static int loadingOverlay = 2131362301;
        /**
         * loadingProgress, loadingProgressBar and the unprefixed progressBar are separate ids
         * (2131362302, 2131362303, 2131362485). Only the exact name links a reference to its view.
         */
        public static int loadingProgress = 2131362302;
        public static int loadingProgressBar = 2131362303;
        public static int loadingSpinner = 2131362304;
        public static int loadingText = 2131362305;
        public static int loginBackgroundImage = 2131362306;
        public static int loginButton = 2131362307;
        public static int loginLogoImage = 2131362308;
        public static int loginScrollView = 2131362309;
        public static int main = 2131362311;
        public static int mainScrollView = 2131362312;
        public static int mediaBackground = 2131362338;
        public static int movieCard = 2131362351;
        public static int movieImage = 2131362352;
        public static int movieTitle = 2131362353;
        public static int moviesBackgroundImageView = 2131362354;
        public static int moviesContainer = 2131362355;
        public static int moviesGridRecyclerView = 2131362356;
        public static int moviesProgressBar = 2131362357;
        public static int moviesRecyclerView = 2131362358;
        public static int namesBarrier = 2131362382;
        public static int navigationColumn = 2131362383;
        public static int notificationBadge = 2131362402;
        public static int notificationDate = 2131362403;
        public static int notificationIcon = 2131362404;
        public static int notificationMessage = 2131362405;
        public static int notificationTitle = 2131362406;
        public static int notificationsRecyclerView = 2131362410;
        public static int optionIconImageView = 2131362432;
        public static int optionTitleTextView = 2131362433;
        public static int overlayContainer = 2131362436;
        public static int pageInfoText = 2131362439;
        public static int paginationContainer = 2131362440;
        public static int paginationNext = 2131362441;
        public static int paginationPrev = 2131362442;
        public static int paginationText = 2131362443;
        public static int passwordEditText = 2131362449;
        public static int passwordIcon = 2131362450;
        public static int passwordToggleIcon = 2131362451;
        /**
         * pinDot1 to pinDot4 are consecutive, 2131362458 to 2131362461. pinDotsContainer follows
         * at 2131362462 because '1' to '4' sort before 's'. As with the digit buttons, stepping
         * one past pinDot4 reaches the container id, not a fifth dot.
         */
        public static int pinDot1 = 2131362458;
        public static int pinDot2 = 2131362459;
        public static int pinDot3 = 2131362460;
        public static int pinDot4 = 2131362461;
        public static int pinDotsContainer = 2131362462;
        public static int placeholderContainer = 2131362463;
        public static int placeholderTitle = 2131362464;
        public static int playButton = 2131362465;
        public static int playerLogoOverlay = 2131362466;
        /**
         * playerLogoOverlay, playerView, player_series_info and player_view sort in that order
         * because capital letters come before '_' in character codes. playerView (2131362467) and
         * player_view (2131362469) are different ids, so the camel-case and underscore spellings
         * are not interchangeable.
         */
        public static int playerView = 2131362467;
        public static int player_series_info = 2131362468;
        public static int player_view = 2131362469;
        public static int plotText = 2131362470;
        public static int posterImage = 2131362474;
        public static int posterTitle = 2131362475;
        public static int preloadFirstTimeWarning = 2131362476;
        public static int preloadLogoImageView = 2131362477;
        public static int preloadMessageTextView = 2131362478;
        public static int preloadPercentTextView = 2131362479;
        public static int preloadProgressBar = 2131362480;
        public static int previewPlayerView = 2131362482;
        public static int programTimeTextView = 2131362483;
        public static int programTitleTextView = 2131362484;
        public static int progressBar = 2131362485;
        public static int ratingChip = 2131362489;
        public static int ratingContainer = 2131362490;
        public static int ratingText = 2131362491;
        public static int removeButton = 2131362494;
        public static int retryAttempt = 2131362497;
        public static int retryMessage = 2131362498;
        public static int retryOverlay = 2131362499;
        public static int retryProgressBar = 2131362500;
        public static int romCoverImage = 2131362506;
        public static int romTitle = 2131362507;
        public static int scrollView = 2131362518;
        public static int searchCard = 2131362520;
        public static int searchChip = 2131362521;
        public static int searchEmptyView = 2131362522;
        public static int searchField = 2131362523;
        public static int searchHeader = 2131362524;
        public static int searchImage = 2131362525;
        public static int searchInstructions = 2131362526;
        public static int searchProgressBar = 2131362527;
        public static int searchResultsRecycler = 2131362528;
        public static int searchText = 2131362529;
        public static int searchTitle = 2131362530;
        public static int searchTypeBadge = 2131362531;
        public static int searchTypeBadgeContainer = 2131362532;
        public static int searchTypeIcon = 2131362533;
        public static int seasonChip = 2131362544;
        public static int seasonIndicator = 2131362545;
        public static int seasonItemContainer = 2131362546;
        public static int seasonRecyclerView = 2131362547;
        public static int seasonsButton = 2131362548;
        public static int seasonsCount = 2131362549;
        public static int seasonsRecyclerView = 2131362550;
        public static int selectedSeasonLabel = 2131362553;
        public static int seriesBackgroundImageView = 2131362555;
        public static int seriesCard = 2131362556;
        public static int seriesContainer = 2131362557;
        public static int seriesImage = 2131362558;
        public static int seriesLogo = 2131362559;
        public static int seriesPoster = 2131362560;
        public static int seriesRecyclerView = 2131362561;
        public static int seriesTitle = 2131362562;
        public static int serverHintText = 2131362563;
        public static int settingsRoot = 2131362564;
        public static int settingsTitle = 2131362565;
        public static int sidebarHeader = 2131362572;
        public static int sidebarHeaderIcon = 2131362573;
        public static int sidebarRecycler = 2131362574;
        public static int statusBadge = 2131362604;
        public static int storeEmptyView = 2131362607;
        public static int storeProgressBar = 2131362608;
        public static int storeRecyclerView = 2131362609;
        public static int subtitleTextView = 2131362613;
        public static int tabAdultChannels = 2131362616;
        public static int tabAdultMovies = 2131362617;
        public static int tabAdultSeries = 2131362618;
        /**
         * team1Logo, team1Name, team2Logo and team2Name are consecutive, 2131362635 to 2131362638.
         * The digit comes before the rest of the name, so both team1 entries are grouped ahead of
         * team2.
         */
        public static int team1Logo = 2131362635;
        public static int team1Name = 2131362636;
        public static int team2Logo = 2131362637;
        public static int team2Name = 2131362638;
        public static int textReleaseNotes = 2131362642;
        public static int textServer = 2131362643;
        public static int textUsername = 2131362648;
        public static int textVersion = 2131362649;
        public static int timelineIndicator = 2131362661;
        public static int titleText = 2131362664;
        public static int titleTextView = 2131362665;
        public static int topTabsContainer = 2131362670;
        public static int updateBadge = 2131362688;
        public static int updateCard = 2131362689;
        public static int updateTitle = 2131362690;
        public static int updateVersion = 2131362691;
        public static int userInfoCard = 2131362693;
        public static int usernameEditText = 2131362694;
        public static int usernameIcon = 2131362695;
        public static int vsContainer = 2131362708;
        public static int vsLabel = 2131362709;
        public static int vsText = 2131362710;
        public static int weatherCard = 2131362711;
        public static int weatherDetails = 2131362712;
        public static int weatherEmoji = 2131362713;
        public static int weatherLocation = 2131362714;
        public static int weatherSummary = 2131362715;
        public static int weatherTemp = 2131362716;
        public static int weatherUpdatedAt = 2131362717;
        public static int xxxProgressBar = 2131362728;
        public static int yearChip = 2131362729;
        private id() {
        }
    }

    /**
     * Layout ids. The values rise through the activity_* entries to custom_player_controls at
     * 2131558450, then jump to 2131558466 for the first dialog_* entry. They jump again to
     * 2131558596 for view_home_category_chip, so gaps occur between name groups.
     */
    public static final class layout {
        public static int activity_channels = 2131558428;
        public static int activity_favorites = 2131558429;
        public static int activity_home = 2131558430;
        public static int activity_jogos_dia = 2131558431;
        public static int activity_kids = 2131558432;
        public static int activity_live_tv = 2131558433;
        public static int activity_login = 2131558434;
        /**
         * activity_main and activity_main2 are separate layouts, 2131558435 and 2131558436. The
         * trailing digit makes the second sort directly after the first.
         */
        public static int activity_main = 2131558435;
        public static int activity_main2 = 2131558436;
        /**
         * activity_movie_detail and activity_movie_detail_new are two ids, 2131558437 and
         * 2131558438, and activity_series_detail has a _new counterpart in the same way. The
         * suffix decides which layout a caller gets.
         */
        public static int activity_movie_detail = 2131558437;
        public static int activity_movie_detail_new = 2131558438;
        public static int activity_movie_player = 2131558439;
        public static int activity_movies = 2131558440;
        public static int activity_preload = 2131558441;
        public static int activity_search = 2131558442;
        public static int activity_series = 2131558443;
        public static int activity_series_detail = 2131558444;
        public static int activity_series_detail_new = 2131558445;
        public static int activity_settings = 2131558446;
        public static int activity_store = 2131558447;
        public static int activity_xxx = 2131558448;
        public static int custom_player_controls = 2131558450;
        public static int dialog_channel_selection = 2131558466;
        public static int dialog_download_progress = 2131558467;
        public static int dialog_exit_confirmation = 2131558468;
        public static int dialog_golden_confirmation = 2131558469;
        public static int dialog_golden_notifications = 2131558470;
        public static int dialog_golden_pin = 2131558471;
        public static int dialog_golden_update = 2131558472;
        public static int dialog_movie_detail = 2131558473;
        public static int dialog_seasons_episodes = 2131558474;
        public static int item_adult_channel = 2131558487;
        public static int item_category_chip = 2131558488;
        public static int item_channel_category = 2131558489;
        public static int item_channel_row = 2131558490;
        public static int item_continue_adult = 2131558491;
        public static int item_continue_card = 2131558492;
        public static int item_continue_kids = 2131558493;
        public static int item_continue_watching = 2131558494;
        public static int item_dialog_channel = 2131558495;
        public static int item_epg_program = 2131558496;
        public static int item_epg_row = 2131558497;
        /**
         * item_episode and item_episode_modal, like item_season_chip and item_season_chip_modal,
         * are pairs of separate layout ids. A caller choosing between them must name the one it
         * wants.
         */
        public static int item_episode = 2131558498;
        public static int item_episode_modal = 2131558499;
        public static int item_favorite_card = 2131558500;
        public static int item_hero_kids = 2131558501;
        public static int item_hero_movie = 2131558502;
        public static int item_home_option = 2131558503;
        public static int item_jogo = 2131558504;
        public static int item_kids_movie = 2131558505;
        public static int item_kids_series = 2131558506;
        public static int item_league_filter = 2131558507;
        public static int item_movie_category_chip = 2131558508;
        public static int item_movie_footer = 2131558509;
        public static int item_movie_grid = 2131558510;
        public static int item_notification = 2131558511;
        public static int item_rom_card_themed = 2131558512;
        public static int item_search_chip = 2131558513;
        public static int item_search_result = 2131558514;
        public static int item_season_chip = 2131558515;
        public static int item_season_chip_modal = 2131558516;
        public static int item_series_card = 2131558517;
        public static int item_series_category_chip = 2131558518;
        public static int item_series_continue = 2131558519;
        public static int item_series_hero = 2131558520;
        public static int item_store_app = 2131558521;
        public static int item_xxx_grid = 2131558522;
        public static int item_xxx_sidebar = 2131558523;
        /**
         * view_home_category_chip is a layout separate from item_category_chip,
         * item_movie_category_chip and item_series_category_chip. Its value, 2131558596, sits well
         * above the item_* run.
         */
        public static int view_home_category_chip = 2131558596;
        private layout() {
        }
    }

    /**
     * Launcher icon ids. ic_launcher_foreground here (2131689475) differs from
     * drawable.ic_launcher_foreground (2131231082), so the two cannot be swapped even though their
     * simple names match.
     */
    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_adaptive_back = 2131689473;
        public static int ic_launcher_adaptive_fore = 2131689474;
        public static int ic_launcher_foreground = 2131689475;
        public static int ic_launcher_round = 2131689476;
        private mipmap() {
        }
    }

    /**
     * String ids. The fields carry only ids, not text. Names such as osd_next_label_format or
     * timeline_window_format establish nothing here about what a string holds or what arguments it
     * takes; that depends on what the id resolves to.
     */
    public static final class string {
        public static int app_name = 2131820572;
        public static int favorite = 2131820647;
        /**
         * The four live_exit_* ids run from 2131820651 to 2131820654 in the name order cancel,
         * confirm, message, title. The listing follows the alphabet and says nothing about the
         * order of use.
         */
        public static int live_exit_cancel = 2131820651;
        public static int live_exit_confirm = 2131820652;
        public static int live_exit_message = 2131820653;
        public static int live_exit_title = 2131820654;
        public static int osd_next_label_format = 2131820762;
        public static int osd_next_unknown = 2131820763;
        public static int osd_no_description = 2131820764;
        public static int osd_no_program = 2131820765;
        public static int osd_now_label = 2131820766;
        public static int search = 2131820772;
        public static int timeline_footer_format = 2131820780;
        public static int timeline_label_programming = 2131820781;
        public static int timeline_window_format = 2131820782;
        private string() {
        }
    }

    /**
     * Style ids. Capitalised names sort by character code here as well, so Base_Theme_SupremoPlay
     * comes first and Theme_SupremoPlay last. They are separate entries, 2131886199 and
     * 2131886818.
     */
    public static final class style {
        public static int Base_Theme_SupremoPlay = 2131886199;
        public static int GoldenAlertDialog = 2131886406;
        public static int GoldenDialogButton = 2131886407;
        public static int PinKeypadButton = 2131886434;
        public static int PlayerControlButton = 2131886449;
        public static int Theme_SupremoPlay = 2131886818;
        private style() {
        }
    }

    /**
     * Ids for xml resources, starting at 2132017152, the highest range in the class. backup_rules,
     * data_extraction_rules and file_paths follow each other consecutively in name order.
     */
    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        private xml() {
        }
    }
}
