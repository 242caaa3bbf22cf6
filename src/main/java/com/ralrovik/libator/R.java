package com.ralrovik.libator;

public final class R {

	private R() {}
	
	public static final class attr {

		private attr() { }
		
		/** Custom attribute to specify dependency of the setting */
		public static int dependsConfig = 0x7f040073;

		/** Preset fontsize */
		public static int font_large = 0x7f0400b4;

		/** font_medium gives the fontsize which is used for average text */
		public static int font_medium = 0x7f0400b5;

		/** font_small gives the font size to be used for small text */
		public static int font_small = 0x7f0400b6;

		/** font_xlarge gives the font size for xlarge text */
		public static int font_xlarge = 0x7f0400b7;

		/** Custom attribute specifying the background for regular buttons */
		public static int iconBackground = 0x7f0400de;

		/** Custom attribute specifying the background for pressed buttons */
		public static int iconBackgroundPressed = 0x7f0400df;

		/** Custom attribute specifying the foreground for any bitmap button */
		public static int iconForeground = 0x7f0400e0;

		/** Custom attribute specifying if and how to scale button images to fontsize */
		public static int scaleToFontsize = 0x7f040177;

		/** Custom attribute specifying size of the button (large / small) */
		public static int size = 0x7f040185;
	}

	public static final class color {
		
		private color() {}
		
		public static int background = 0x7f060020;
		public static int foreground = 0x7f06003d;
		public static int lightBackground = 0x7f060042;
		public static int text = 0x7f060067;

		/** Transparent Black */
		public static int transparent_black = 0x7f06006a;
	}

	public static final class drawable {
		
		private drawable() {}
		
		public static int b_background = 0x7f08007b;
		public static int b_background96 = 0x7f08007c;
		public static int b_background_blue96 = 0x7f08007d;
		public static int b_background_blue_pressed96 = 0x7f08007e;
		public static int b_background_green96 = 0x7f08007f;
		public static int b_background_green_pressed96 = 0x7f080080;
		public static int b_background_land = 0x7f080081;
		public static int b_center96 = 0x7f080082;
		public static int b_close96 = 0x7f080083;
		public static int b_cloud96 = 0x7f080084;
		public static int b_color96 = 0x7f080085;
		public static int b_edit96 = 0x7f080086;
		public static int b_email96 = 0x7f080087;
		public static int b_face_north96 = 0x7f080088;
		public static int b_friends_add96 = 0x7f080089;
		public static int b_go96 = 0x7f08008a;
		public static int b_help96 = 0x7f08008b;
		public static int b_info96 = 0x7f08008c;
		public static int b_internet96 = 0x7f08008d;
		public static int b_left96 = 0x7f08008e;
		public static int b_load96 = 0x7f08008f;
		public static int b_menu96 = 0x7f080090;
		public static int b_minus96 = 0x7f080091;
		public static int b_no96 = 0x7f0800a2;
		public static int b_off96 = 0x7f0800a3;
		public static int b_on96 = 0x7f0800a4;
		public static int b_pause96 = 0x7f0800a5;
		public static int b_play96 = 0x7f0800a6;
		public static int b_plus96 = 0x7f0800a7;
		public static int b_poi96 = 0x7f0800a8;
		public static int b_reset96 = 0x7f0800a9;
		public static int b_right96 = 0x7f0800aa;
		public static int b_search96 = 0x7f0800ab;
		public static int b_send96 = 0x7f0800ac;
		public static int b_sms96 = 0x7f0800ad;
		public static int b_speech96 = 0x7f0800ae;
		public static int b_stop96 = 0x7f0800af;
		public static int b_target96 = 0x7f0800b0;
		public static int b_track96 = 0x7f0800b1;
		public static int b_trash96 = 0x7f0800b2;
		public static int b_yes96 = 0x7f0800b3;
		public static int b_zoom96 = 0x7f0800b4;
		public static int black_with_border = 0x7f0800b7;
		public static int config_tablerow = 0x7f0800b8;
		public static int config_tablerow_header1 = 0x7f0800b9;
		public static int config_tablerow_header2 = 0x7f0800ba;
		public static int config_tablerow_pagenumber = 0x7f0800bb;
		public static int config_tooltip = 0x7f0800bc;
		public static int menu_background = 0x7f0800c5;
		public static int menu_background_land = 0x7f0800c6;
		public static int shadow = 0x7f080103;
		public static int spinner_dropdown_item = 0x7f080104;
		public static int spinner_item = 0x7f080105;
	}

	public static final class id {
		
		private id() {}
		
		public static int TextView01 = 0x7f090006;
		public static int TextView02 = 0x7f090007;
		public static int actionMenuBar = 0x7f090010;
		public static int additionalContent = 0x7f090025;
		public static int directory_list_listview = 0x7f090085;
		public static int information_text = 0x7f0900ae;
		public static int information_title = 0x7f0900af;
		public static int size = 0x7f09012a;
		public static int title = 0x7f09014a;

	}

	public static final class layout {
		private layout() {}
		
		public static int activity_permission_requester = 0x7f0b001c;
		public static int config_tablerow_header1 = 0x7f0b0030;
		public static int file_view = 0x7f0b0049;
		public static int information = 0x7f0b004e;
		public static int main = 0x7f0b0050;
		public static int select_data_dir_list = 0x7f0b007d;
		public static int select_data_dir_list_entry = 0x7f0b007e;
	}

	public static final class raw {
		private raw() {}
		
		public static int keep = 0x7f0d0000;
	}

	public static final class string {
		private string() {}
		
		public static int select_data_dir = 0x7f0e01af;
	}

	public static final class style {
		private style() {}
		
		public static int AtorPopupMenuButton = 0x7f0f0010;
		public static int AtorTextView = 0x7f0f0013;
		public static int FontStyle = 0x7f0f00b3;
		public static int FontStyle_Large = 0x7f0f00b4;
		public static int FontStyle_Medium = 0x7f0f00b5;
		public static int FontStyle_Small = 0x7f0f00b6;
		public static int autoscroll = 0x7f0f0192;
	}

	public static final class styleable {
		private styleable() {}
		
		/**Attributes that can be used with a AtorImageButton.
		* <p>Includes the following attributes:</p>
		* <table>
		* <colgroup align="left" />
		* <colgroup align="left" />
		* <tr><th>Attribute</th><th>Description</th></tr>
		* <tr><td><code>{@link #AtorImageButton_dependsConfig com.ralrovik.ralrovik:dependsConfig}</code></td><td>Custom attribute to specify dependency of the setting</td></tr>
		* <tr><td><code>{@link #AtorImageButton_iconBackground com.ralrovik.ralrovik:iconBackground}</code></td><td>Custom attribute specifying the background for regular buttons</td></tr>
		* <tr><td><code>{@link #AtorImageButton_iconBackgroundPressed com.ralrovik.ralrovik:iconBackgroundPressed}</code></td><td>Custom attribute specifying the background for pressed buttons</td></tr>
		* <tr><td><code>{@link #AtorImageButton_iconForeground com.ralrovik.ralrovik:iconForeground}</code></td><td>Custom attribute specifying the foreground for any bitmap button</td></tr>
		* <tr><td><code>{@link #AtorImageButton_scaleToFontsize com.ralrovik.ralrovik:scaleToFontsize}</code></td><td>Custom attribute specifying if and how to scale button images to fontsize</td></tr>
		* <tr><td><code>{@link #AtorImageButton_size com.ralrovik.ralrovik:size}</code></td><td>Custom attribute specifying size of the button (large / small)</td></tr>
		* </table>
		* @see #AtorImageButton_dependsConfig
		* @see #AtorImageButton_iconBackground
		* @see #AtorImageButton_iconBackgroundPressed
		* @see #AtorImageButton_iconForeground
		* @see #AtorImageButton_scaleToFontsize
		* @see #AtorImageButton_size
		*/
		public static int[] AtorImageButton = new int[] {
			0x7F040073, 0x7F0400DE, 0x7F0400DF, 0x7F0400E0, 0x7F040177, 0x7F040185
		};
		
		/**
		  * <p>This symbol is the offset where the {@link com.ralrovik.ralrovik.R.attr#dependsConfig}
		  * attribute's value can be found in the {@link #AtorImageButton} array.
		  * @attr name com.ralrovik.ralrovik:dependsConfig
		  */
		public static int AtorImageButton_dependsConfig = 0;
		
		/**
		  * <p>This symbol is the offset where the {@link com.ralrovik.ralrovik.R.attr#iconBackground}
		  * attribute's value can be found in the {@link #AtorImageButton} array.
		  * @attr name com.ralrovik.ralrovik:iconBackground
		  */
		public static int AtorImageButton_iconBackground = 1;

		/**
		  * <p>This symbol is the offset where the {@link com.ralrovik.ralrovik.R.attr#iconBackgroundPressed}
		  * attribute's value can be found in the {@link #AtorImageButton} array.
		  * @attr name com.ralrovik.ralrovik:iconBackgroundPressed
		  */
		public static int AtorImageButton_iconBackgroundPressed = 2;

		/**
		  * <p>This symbol is the offset where the {@link com.ralrovik.ralrovik.R.attr#iconForeground}
		  * attribute's value can be found in the {@link #AtorImageButton} array.
		  * @attr name com.ralrovik.ralrovik:iconForeground
		  */
		public static int AtorImageButton_iconForeground = 3;

		/**
		  * <p>This symbol is the offset where the {@link com.ralrovik.ralrovik.R.attr#scaleToFontsize}
		  * attribute's value can be found in the {@link #AtorImageButton} array.
		  * @attr name com.ralrovik.ralrovik:scaleToFontsize
		  */
		public static int AtorImageButton_scaleToFontsize = 4;

		/**
		  * <p>This symbol is the offset where the {@link com.ralrovik.ralrovik.R.attr#size}
		  * attribute's value can be found in the {@link #AtorImageButton} array.
		  * @attr name com.ralrovik.ralrovik:size
		  */
		public static int AtorImageButton_size = 5;

		/** Used to create linear layout from "config_table_row" layout.
		Attributes that can be used with a AtorLinearLayout.
		<p>Includes the following attributes:</p>
		<table>
		<colgroup align="left" />
		<colgroup align="left" />
		<tr><th>Attribute</th><th>Description</th></tr>
		<tr><td><code>{@link #AtorLinearLayout_android_layout_width android:layout_width}</code></td><td></td></tr>
		<tr><td><code>{@link #AtorLinearLayout_dependsConfig com.ralrovik.ralrovik:dependsConfig}</code></td><td></td></tr>
		</table>
		@see #AtorLinearLayout_android_layout_width
		@see #AtorLinearLayout_dependsConfig
		*/
		public static int[] AtorLinearLayout = new int[] {
			0x010100f4, 0x7f040073
		};

		/**
		  * <p>This symbol is the offset where the {@link android.R.attr#layout_width}
		  * attribute's value can be found in the {@link #AtorLinearLayout} array.
		  * @attr name android:layout_width
		  */
		public static int AtorLinearLayout_android_layout_width = 0;

		/**
		  * <p>This symbol is the offset where the {@link com.ralrovik.ralrovik.R.attr#dependsConfig}
		  * attribute's value can be found in the {@link #AtorLinearLayout} array.
		  * @attr name com.ralrovik.ralrovik:dependsConfig
		  */
		public static int AtorLinearLayout_dependsConfig = 1;

		/** Atributes to be set in a layout file as custom values.
		Attributes that can be used with a FontStyle.
		<p>Includes the following attributes:</p>
		<table>
		<colgroup align="left" />
		<colgroup align="left" />
		<tr><th>Attribute</th><th>Description</th></tr>
		<tr><td><code>{@link #FontStyle_font_large com.ralrovik.ralrovik:font_large}</code></td><td>Preset fontsize</td></tr>
		<tr><td><code>{@link #FontStyle_font_medium com.ralrovik.ralrovik:font_medium}</code></td><td>font_medium gives the fontsize which is used for average text</td></tr>
		<tr><td><code>{@link #FontStyle_font_small com.ralrovik.ralrovik:font_small}</code></td><td>font_small gives the font size to be used for small text</td></tr>
		<tr><td><code>{@link #FontStyle_font_xlarge com.ralrovik.ralrovik:font_xlarge}</code></td><td>font_xlarge gives the font size for xlarge text</td></tr>
		</table>
		@see #FontStyle_font_large
		@see #FontStyle_font_medium
		@see #FontStyle_font_small
		@see #FontStyle_font_xlarge
		*/
        public static int[] FontStyle = new int[] {
    			0x7F0400B4, 0x7F0400B5, 0x7F0400B6, 0x7F0400B7
    		};

		/**
		  * <p>This symbol is the offset where the {@link com.ralrovik.ralrovik.R.attr#font_large}
		  * attribute's value can be found in the {@link #FontStyle} array.
		  * @attr name com.ralrovik.ralrovik:font_large
		  */
		public static int FontStyle_font_large = 0;
		/**
		  * <p>This symbol is the offset where the {@link com.ralrovik.ralrovik.R.attr#font_medium}
		  * attribute's value can be found in the {@link #FontStyle} array.
		  * @attr name com.ralrovik.ralrovik:font_medium
		  */
		public static int FontStyle_font_medium = 1;
		/**
		  * <p>This symbol is the offset where the {@link com.ralrovik.ralrovik.R.attr#font_small}
		  * attribute's value can be found in the {@link #FontStyle} array.
		  * @attr name com.ralrovik.ralrovik:font_small
		  */
		public static int FontStyle_font_small = 2;
		/**
		  * <p>This symbol is the offset where the {@link com.ralrovik.ralrovik.R.attr#font_xlarge}
		  * attribute's value can be found in the {@link #FontStyle} array.
		  * @attr name com.ralrovik.ralrovik:font_xlarge
		  */
		public static int FontStyle_font_xlarge = 3;
	}
}
