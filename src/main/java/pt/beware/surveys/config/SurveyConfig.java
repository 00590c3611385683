/*
 * Holds the look, the display texts and the request identifiers for a survey screen, and passes
 * them between Android components as a Parcelable. Callers build it with the no-arg constructor
 * and then setters. Several color and resource setters also switch the matching BackgroundType, so
 * the last such setter called decides between color and image. writeToParcel and the Parcel
 * constructor must handle fields in exactly the same order, with enums stored as ordinals. Only
 * some fields go into the parcel; the rest come back with their field-initializer values.
 */
package pt.beware.surveys.config;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pt.beware.surveys.R;
import pt.beware.surveys.misc.Margins;
import pt.beware.surveys.misc.TextConfig;

public class SurveyConfig implements Parcelable {
	/**
	 * Parcelled by ordinal, so reordering or inserting constants changes how parcels written
	 * earlier are read back.
	 */
	public enum BackgroundType {COLOR, IMAGE, SYSTEM_DEFAULT}
    /**
     * closeStyle is not written to the parcel, so a rebuilt instance always has TOP_BT.
     */
    public enum CLOSE_STYLE{BOTTOM_BT, TOP_BT};

    private CLOSE_STYLE closeStyle = SurveyConfig.CLOSE_STYLE.TOP_BT;
	
	private BackgroundType backgroundType = BackgroundType.COLOR;
	private String backgroundColor = "#FFFFFF";//White
	/**
	 * -1 means no image resource; the setter switches to IMAGE only for values above zero.
	 */
	private int backgroundResource = -1;
	
	private Margins surveyMargins = new Margins(10, 10, 10, 10);//Default margins for the surveys
	private String borderColor = "#FFA500";//Orange
	
	
	private BackgroundType boxBackgroundType = BackgroundType.COLOR;
	private String boxBackgroundColor = "#FFFFFF";//White
	private int boxBackgroundResource = -1;

    /**
     * Unlike the other resource fields, this one starts with a real drawable, so a close button
     * image is available without any setter call.
     */
    private int closeBtBackgroundResource = R.drawable.close_bt;//Default close bt

    /**
     * Holds a color int (gray by default), not a resource id, and is not parcelled.
     */
    private int circleColorResource = Color.GRAY;

    private String thanks_msg = "Thanks!";

	
	private String IDAsset;
	/**
	 * setDate(Calendar) produces this layout, with the space between date and time written as the
	 * literal text %20.
	 */
	private String date; //date format is the following: yyyy-MM-dd%20HH:mm:ss
	private String appVersion;
	private String IDValidation;
	private String IDCustomer;
	private String IDType;
	private String baseURL;
	private String itemURL;

    //Submit confirmation dialog texts
	private String submitConfirmationMessage;
	private String submitConfirmationMessageYes;    //Text of the dialog "YES" button
	private String submitConfirmationMessageNo;    //Text of the dialog "NO" button

    private String thanks_submit_msg;
    private String thanks_msg_error = "Error!";

    private String language;

    private String mac_address;

    /**
     * This and the three fields below it are not parcelled, so a rebuilt instance has -1 and
     * SYSTEM_DEFAULT here.
     */
    private int groupBackBtImageResource = -1;//Default back bt image
    private BackgroundType groupBackBtBackgroundType = BackgroundType.SYSTEM_DEFAULT;//Default background
    private int groupForwardBtImageResource = -1;//Default forward bt image
    private BackgroundType groupForwardBtBackgroundType = BackgroundType.SYSTEM_DEFAULT;//Default background
	
	//Text configs
	private TextConfig surveyMessageConfig = new TextConfig();
	private TextConfig surveyTitleConfig = new TextConfig();
	private TextConfig groupTitleConfig = new TextConfig();
    private TextConfig groupDescriptionConfig = new TextConfig();;
    private TextConfig questionTextConfig = new TextConfig();
    private TextConfig answerTextConfig = new TextConfig();

    private BackgroundType submitButtonBackgroundType = BackgroundType.SYSTEM_DEFAULT;
    private int submitBtBackgroundResource = -1;//Default submit bt image
    private String submitBtBackgroundColor = "#000000";//Default bt background color
    private String submitBtText = "Submeter";//Default text for the submit button
    private String cancelBtText = "Cancelar";//Default cancel button text

    //default submit text color
    private int submitBtTextColor = Color.BLACK;

    private int radioBtRes = R.drawable.radio_button;//Default radio bt resource

    /**
     * Not parcelled; a rebuilt instance always has true.
     */
    private boolean uniqueSurveysOnly = true;//Default

    public String getThanks_msg_error() {
        return thanks_msg_error;
    }

    public void setThanks_msg_error(String thanks_msg_error) {
        this.thanks_msg_error = thanks_msg_error;
    }

    public CLOSE_STYLE getCloseStyle() {
        return closeStyle;
    }

    public void setCloseStyle(CLOSE_STYLE closeStyle) {
        this.closeStyle = closeStyle;
    }

    public String getCancelBtText() {
        return cancelBtText;
    }

    public void setCancelBtText(String cancelBtText) {
        this.cancelBtText = cancelBtText;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(String baseURL) {
        this.baseURL = baseURL;
    }

    public String getItemURL() {
        return itemURL;
    }

    public void setItemURL(String itemURL) {
        this.itemURL = itemURL;
    }

    public int getGroupBackBtImageResource() {
        return groupBackBtImageResource;
    }

    public void setGroupBackBtImageResource(int groupBackBtImageResource) {
        this.groupBackBtImageResource = groupBackBtImageResource;
    }

    public BackgroundType getGroupBackBtBackgroundType() {
        return groupBackBtBackgroundType;
    }

    public void setGroupBackBtBackgroundType(BackgroundType groupBackBtBackgroundType) {
        this.groupBackBtBackgroundType = groupBackBtBackgroundType;
    }

    public BackgroundType getGroupForwardBtBackgroundType() {
        return groupForwardBtBackgroundType;
    }

    public void setGroupForwardBtBackgroundType(BackgroundType groupForwardBtBackgroundType) {
        this.groupForwardBtBackgroundType = groupForwardBtBackgroundType;
    }

    public int getGroupForwardBtImageResource() {
        return groupForwardBtImageResource;
    }

    public void setGroupForwardBtImageResource(int groupForwardBtImageResource) {
        this.groupForwardBtImageResource = groupForwardBtImageResource;
    }

    public String getSubmitConfirmationMessage() {
        return submitConfirmationMessage;
    }

    public void setSubmitConfirmationMessage(String submitConfirmationMessage) {
        this.submitConfirmationMessage = submitConfirmationMessage;
    }

    public String getSubmitConfirmationMessageYes() {
        return submitConfirmationMessageYes;
    }

    public void setSubmitConfirmationMessageYes(String submitConfirmationMessageYes) {
        this.submitConfirmationMessageYes = submitConfirmationMessageYes;
    }

    public String getSubmitConfirmationMessageNo() {
        return submitConfirmationMessageNo;
    }

    public void setSubmitConfirmationMessageNo(String submitConfirmationMessageNo) {
        this.submitConfirmationMessageNo = submitConfirmationMessageNo;
    }

    public boolean isUniqueSurveysOnly() {
        return uniqueSurveysOnly;
    }

    public void setUniqueSurveysOnly(boolean uniqueSurveysOnly) {
        this.uniqueSurveysOnly = uniqueSurveysOnly;
    }

    /**
     * The Parcel constructor does not call this one, so the orange bold title and the three
     * confirmation texts set here are not restored on unparcelling. The confirmation texts are
     * null there unless set again.
     */
    public SurveyConfig(){
		//Set some predefined configs
		this.surveyTitleConfig.setColor("#FFA500");//Title orange
		this.surveyTitleConfig.setBold(true);

        this.setSubmitConfirmationMessage("Deseja enviar o inquérito?");
        this.setSubmitConfirmationMessageYes("Enviar");
        this.setSubmitConfirmationMessageNo("Não");
	}

	/**
	 * Reads fields in the same order writeToParcel writes them; any change to one side needs the
	 * same change at the same spot on the other. Field initializers still run before this body, so
	 * unparcelled fields keep their declared defaults.
	 */
	public SurveyConfig(Parcel in) {
		// Each nested object is read with its own class's loader so the framework can find its
		// CREATOR.
		surveyMargins = in.readParcelable(Margins.class.getClassLoader());
		surveyTitleConfig = in.readParcelable(TextConfig.class.getClassLoader());
		surveyMessageConfig = in.readParcelable(TextConfig.class.getClassLoader());

		groupTitleConfig = in.readParcelable(TextConfig.class.getClassLoader());
        groupDescriptionConfig = in.readParcelable(TextConfig.class.getClassLoader());
        questionTextConfig = in.readParcelable(TextConfig.class.getClassLoader());
        answerTextConfig = in.readParcelable(TextConfig.class.getClassLoader());

		// Turns the stored ordinal back into the enum; an ordinal outside the current constants
		// throws ArrayIndexOutOfBoundsException.
		backgroundType = BackgroundType.values()[in.readInt()];
		backgroundColor = in.readString();
		backgroundResource = in.readInt();

		borderColor = in.readString();

		boxBackgroundType = BackgroundType.values()[in.readInt()];
		boxBackgroundColor = in.readString();
		boxBackgroundResource = in.readInt();

		IDAsset = in.readString();
		date = in.readString();
		appVersion = in.readString();
		IDValidation = in.readString();
		IDCustomer = in.readString();
		IDType = in.readString();
		baseURL = in.readString();
		itemURL = in.readString();
		
		// The radio button resource sits between the identifiers and mac_address on both sides;
		// moving it on one side alone shifts every later read.
		radioBtRes = in.readInt();

        mac_address = in.readString();
        language = in.readString();

		submitButtonBackgroundType = BackgroundType.values()[in.readInt()];
		submitBtBackgroundResource = in.readInt();
		submitBtBackgroundColor = in.readString();
		submitBtText = in.readString();

        closeBtBackgroundResource = in.readInt();
	}

	/**
	 * The Android framework needs this static field to rebuild instances and arrays from a Parcel;
	 * both methods only delegate.
	 */
	public static final Creator<SurveyConfig> CREATOR = new Creator<SurveyConfig>() {
		@Override
		public SurveyConfig createFromParcel(Parcel in) {
			return new SurveyConfig(in);
		}

		@Override
		public SurveyConfig[] newArray(int size) {
			return new SurveyConfig[size];
		}
	};

	/**
	 * Returns the stored object itself, so changes a caller makes to it change this config too.
	 */
	public TextConfig getSurveyTitleConfig() {
		return surveyTitleConfig;
	}
	
	public void setSurveyTitleConfig(TextConfig surveyTitleConfig) {
		this.surveyTitleConfig = surveyTitleConfig;
	}
	
	public BackgroundType getSubmitButtonBackgroundType() {
		return submitButtonBackgroundType;
	}

	public void setSubmitButtonBackgroundType(BackgroundType submitButtonBackgroundType) {
		this.submitButtonBackgroundType = submitButtonBackgroundType;
	}

	public int getSubmitBtBackgroundResource() {
		return submitBtBackgroundResource;
	}

	/**
	 * Always switches to IMAGE, even for -1 or 0, unlike setBoxBackgroundResource and
	 * setBackgroundResource, which check for a value above zero.
	 */
	public void setSubmitBtBackgroundResource(int submitBtBackgroundResource) {
        this.submitButtonBackgroundType = BackgroundType.IMAGE;
		this.submitBtBackgroundResource = submitBtBackgroundResource;
	}
	
	public String getSubmitBtBackgroundColor() {
		return submitBtBackgroundColor;
	}

	/**
	 * Always switches to COLOR whatever string is passed, so calling this after
	 * setSubmitBtBackgroundResource makes the color win, and the reverse order makes the image
	 * win.
	 */
	public void setSubmitBtBackgroundColor(String submitBtBackgroundColor) {
        this.submitButtonBackgroundType = BackgroundType.COLOR;
		this.submitBtBackgroundColor = submitBtBackgroundColor;
	}
	
	public String getSubmitBtText() {
		return submitBtText;
	}

	public void setSubmitBtText(String submitBtText) {
		this.submitBtText = submitBtText;
	}

	public void setBackgroundType(BackgroundType backgroundType) {
		this.backgroundType = backgroundType;
	}

	public BackgroundType getBackgroundType() {
		return backgroundType;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public BackgroundType getBoxBackgroundType() {
		return boxBackgroundType;
	}

	public void setBoxBackgroundType(BackgroundType boxBackgroundType) {
		this.boxBackgroundType = boxBackgroundType;
	}


	public String getBoxBackgroundColor() {
		return boxBackgroundColor;
	}

	public void setBoxBackgroundColor(String boxBackgroundColor) {
        // Switches to COLOR only for a real value: null, "" and any casing of "null" leave the
        // type as it was. The string is stored in every case, so "null" is kept while the type may
        // still be IMAGE.
        if(boxBackgroundColor!=null && !boxBackgroundColor.equals("") && !boxBackgroundColor.toUpperCase().equals("NULL")) {
            this.boxBackgroundType = BackgroundType.COLOR;

        }
		this.boxBackgroundColor = boxBackgroundColor;
	}

	public int getBoxBackgroundResource() {
		return boxBackgroundResource;
	}

	public void setBoxBackgroundResource(int boxBackgroundResource) {
        // Only ids above zero switch to IMAGE; passing -1 stores -1 but leaves the type unchanged,
        // so a previous IMAGE type stays while pointing at no resource.
        if(boxBackgroundResource>0) {
            this.boxBackgroundType = BackgroundType.IMAGE;
        }
		this.boxBackgroundResource = boxBackgroundResource;
	}

	public void setBackgroundColor(String backgroundColor) {
        // Same rule as the box color: "NULL", "null", "" or null store the value without touching
        // backgroundType.
        if(backgroundColor != null && !backgroundColor.equals("") && !backgroundColor.toUpperCase().equals("NULL")) {
            this.backgroundType = BackgroundType.COLOR;
        }

		this.backgroundColor = backgroundColor;
	}

	public int getBackgroundResource() {
		return backgroundResource;
	}

	public void setBackgroundResource(int backgroundResource) {
		// A positive id selects IMAGE; 0 or -1 only overwrite the stored id.
		if(backgroundResource>0) {
            this.backgroundType = BackgroundType.IMAGE;
        }
        this.backgroundResource = backgroundResource;
	}

	public Margins getSurveyMargins() {
		return surveyMargins;
	}

	public void setSurveyMargins(Margins surveyMargins) {
		this.surveyMargins = surveyMargins;
	}

	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}

	public String getBorderColor() {
		return borderColor;
	}

	public void setSurveyMessageConfig(TextConfig surveyMessageConfig) {
		this.surveyMessageConfig = surveyMessageConfig;
	}

	public TextConfig getSurveyMessageConfig() {
		return surveyMessageConfig;
	}

	public String getIDAsset() {
		return IDAsset;
	}

	public void setIDAsset(String IDAsset) {
		this.IDAsset = IDAsset;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setDate(Calendar calendar){
        // In this pattern % and the digits are not format letters, so they pass through as literal
        // text between the date and time parts. The formatter uses the default locale and time
        // zone, so the same Calendar can give different text on differently set devices.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss");
        this.setDate(sdf.format(calendar.getTime()));
    }

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getIDValidation() {
		return IDValidation;
	}

	public void setIDValidation(String IDValidation) {
		this.IDValidation = IDValidation;
	}

	public String getIDCustomer() {
		return IDCustomer;
	}

	public void setIDCustomer(String IDCustomer) {
		this.IDCustomer = IDCustomer;
	}

	public String getIDType() {
		return IDType;
	}

	public void setIDType(String IDType) {
		this.IDType = IDType;
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// Passes the caller's flags on to each nested Parcelable.
		parcel.writeParcelable(surveyMargins, i);
		parcel.writeParcelable(surveyTitleConfig, i);
		parcel.writeParcelable(surveyMessageConfig, i);

		parcel.writeParcelable(groupTitleConfig, i);
        parcel.writeParcelable(groupDescriptionConfig, i);
        parcel.writeParcelable(questionTextConfig, i);
        parcel.writeParcelable(answerTextConfig, i);

		// Stores ordinal() for the enums; a null enum field would throw NullPointerException here,
		// since setters accept null.
		parcel.writeInt(backgroundType.ordinal());
		// writeString takes null, and the matching readString returns null for it.
		parcel.writeString(backgroundColor);
		parcel.writeInt(backgroundResource);

		parcel.writeString(borderColor);

		parcel.writeInt(boxBackgroundType.ordinal());
		parcel.writeString(boxBackgroundColor);
		parcel.writeInt(boxBackgroundResource);

		parcel.writeString(IDAsset);
		parcel.writeString(date);
		parcel.writeString(appVersion);
		parcel.writeString(IDValidation);
		parcel.writeString(IDCustomer);
		parcel.writeString(IDType);
		parcel.writeString(baseURL);
		parcel.writeString(itemURL);
		
		parcel.writeInt(radioBtRes);

        // mac_address and language go before the submit button fields, matching the read order.
        parcel.writeString(mac_address);
        parcel.writeString(language);

		parcel.writeInt(submitButtonBackgroundType.ordinal());
		parcel.writeInt(submitBtBackgroundResource);
		parcel.writeString(submitBtBackgroundColor);
		parcel.writeString(submitBtText);

        // closeBtBackgroundResource is the last value in the parcel; new fields added after it
        // must also be read after it.
        parcel.writeInt(closeBtBackgroundResource);
	}

	public void setGroupTitleConfig(TextConfig groupTitleConfig) {
		this.groupTitleConfig = groupTitleConfig;
	}

	public TextConfig getGroupTitleConfig() {
		return groupTitleConfig;
	}

	public void setQuestionTextConfig(TextConfig questionTextConfig) {
		this.questionTextConfig = questionTextConfig;
	}

	public TextConfig getQuestionTextConfig() {
		return questionTextConfig;
	}

	/**
	 * Stored as given; a rebuilt instance gets the parcelled value, and only a new instance gets
	 * the default drawable.
	 */
	public void setRadioBtRes(int radioBtRes) {
		this.radioBtRes = radioBtRes;
	}

	public int getRadioBtRes(){
		return radioBtRes;
	}

	public void setGroupDescriptionConfig(TextConfig groupDescriptionConfig) {
		this.groupDescriptionConfig = groupDescriptionConfig;
	}

	public TextConfig getGroupDescriptionConfig(){
		return groupDescriptionConfig;
	}

	public TextConfig getAnswerTextConfig() {
		return answerTextConfig;
	}

	public void setAnswerTextConfig(TextConfig answerTextConfig) {
		this.answerTextConfig = answerTextConfig;
	}

	/**
	 * The setter name differs from the field name; the value is parcelled, so it survives
	 * unparcelling.
	 */
	public void setMacAddress(String macAddress) {
        this.mac_address = macAddress;
	}

    public String getMacAddress(){
        return mac_address;
    }

    public void setLanguage(String language){
        this.language = language;
    }

    public String getLanguage(){
        return this.language;
    }

    /**
     * Any int is stored, including -1, and it replaces the default close button drawable.
     */
    public void setCloseBtBackgroundResource(int closeBtBackgroundResource) {
        this.closeBtBackgroundResource = closeBtBackgroundResource;
    }

    public int getCloseBtBackgroundResource(){
        return this.closeBtBackgroundResource;
    }

    public int getCircleColorResource() {
        return circleColorResource;
    }

    public void setCircleColorResource(int circleColorResource) {
        this.circleColorResource = circleColorResource;
    }

    public int getSubmitBtTextColor() {
        return submitBtTextColor;
    }

    /**
     * Expects a color int such as Color.BLACK; not parcelled, so a rebuilt instance is back to
     * black.
     */
    public void setSubmitBtTextColor(int submitBtTextColor) {
        this.submitBtTextColor = submitBtTextColor;
    }

    public String getThanks_msg() {
        return thanks_msg;
    }

    /**
     * thanks_msg, thanks_msg_error and thanks_submit_msg are not parcelled; after unparcelling the
     * first two hold their initializer values and thanks_submit_msg is null.
     */
    public void setThanks_msg(String thanks_msg) {
        this.thanks_msg = thanks_msg;
    }

    public String getThanks_submit_msg() {
        return thanks_submit_msg;
    }

    public void setThanks_submit_msg(String thanks_submit_msg) {
        this.thanks_submit_msg = thanks_submit_msg;
    }
}
