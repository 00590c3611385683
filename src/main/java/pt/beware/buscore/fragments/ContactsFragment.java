/*
 * Shows the contacts from Data.getInstance().getAllContacts() in a TableLayout, with one vertical
 * block per contact: a bold title, then one line per contact item. onCreateView inflates the
 * layout, keeps the table and host activity, and calls refresh. refresh clears the table and
 * rebuilds it through createRow and addSubLayout. Phone, email, coordinate and link items are made
 * tappable and start other activities. A tapped phone number goes through getCallDialog, which
 * asks for the call permission when it is missing and retries from onRequestPermissionsResult with
 * the number kept in phoneNumber.
 */
package pt.beware.buscore.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pt.beware.buscore.HomeTabsActivity;
import pt.beware.buscore.R;
import pt.beware.buscore.data.Data;
import pt.beware.buscore.domain.MyINFOContact;
import pt.beware.buscore.domain.MyINFOContactItem;
import pt.beware.buscore.domain.MyINFOContactItem.CONTACT_TYPE;
import pt.beware.buscore.utils.Utils;

public class ContactsFragment extends Fragment{
	/**
	 * Request code passed to Utils.requestCallPhonePermission and matched again in
	 * onRequestPermissionsResult.
	 */
	private static final int		REQUEST_CODE_PHONE_CALL_PERMISSION= 11;

	/**
	 * Static weak handle set at the end of each onCreateView. Because it is weak, it does not keep
	 * the fragment alive after the system drops it.
	 */
	public static WeakReference<ContactsFragment>		instance;
	private Context			context;
	/**
	 * Only set here, so addSubLayout takes the branch that shows an icon next to the text.
	 */
	private boolean			useIcons= true;
	private HomeTabsActivity	activity;
	private TableLayout		table;
	/**
	 * Number from the last tapped phone item, kept so the call dialog can be reopened once the
	 * permission answer arrives.
	 */
	private String			phoneNumber;
	public boolean					detached;

	public ContactsFragment(){
		detached= false;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
		View view= inflater.inflate( R.layout.frag_contacts, container, false );

		// table and activity must be set before refresh runs, because createRow appends to table
		// and refresh calls activity.removeMenu().
		table= (TableLayout)view.findViewById( R.id.table );
		activity= (HomeTabsActivity)getActivity();

		refresh();

		instance= new WeakReference<>( this );

		// Without a host activity the method returns no view.
		if(activity == null)
			return null;
		return view;
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onAttach( Context context ){
		super.onAttach( context );
		// Kept for the Utils.hasCallPhonePermission check in getCallDialog.
		this.context= context;
	}

	/**
	 * Each call clears the table before adding rows, so repeated calls do not duplicate blocks.
	 * Nothing happens when the fragment is detached or not added, which keeps the getResources()
	 * calls in createRow from running without a host.
	 */
	public void refresh(){
		if(isDetached())
			return;
		if(isAdded()){
			List<MyINFOContact> contactsList= Data.getInstance().getAllContacts();
			if(table != null)
				table.removeAllViews();
			// A null list leaves the table empty.
			if(contactsList != null)
				for(MyINFOContact item : contactsList){
					createRow( item );
				}
			activity.removeMenu();
		}
	}

	/**
	 * Sizes for the title, subtitle and value text come from dimension resources in pixels. The
	 * 20dp and 10dp values are converted to pixels for the block's top padding and the gap above
	 * each item.
	 */
	private void createRow( final MyINFOContact contact ){

		float parentTitleSize= getResources().getDimension( R.dimen.contact_title );
		int subTitleSize= (int)getResources().getDimension( R.dimen.contact_subtitle );
		int contentSize= (int)getResources().getDimension( R.dimen.contact_value );

		DisplayMetrics metrics= getResources().getDisplayMetrics();
		int height= (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 20, metrics );
		int innerBetweenHeight= (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 10, metrics );

		LinearLayout rowLayout= new LinearLayout( getActivity() );
		LayoutParams rowLayoutParam= new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		rowLayout.setPadding( 0, height, 0, 0 );
		rowLayout.setOrientation( LinearLayout.VERTICAL );
		rowLayout.setLayoutParams( rowLayoutParam );
		// Row title
		TextView rowTitle= new TextView( getActivity() );
		rowTitle.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
		rowTitle.setTypeface( null, Typeface.BOLD );
		rowTitle.setTextColor( getResources().getColor( R.color.app_first_color ) );
		rowTitle.setTextSize( TypedValue.COMPLEX_UNIT_PX, parentTitleSize );
		rowTitle.setText( contact.getTitle() );
		rowLayout.addView( rowTitle );

		// Items are added grouped by type in a fixed order (address, phone, email, coordinates,
		// fax, link, other), whatever order the map holds them in. A type missing from the map is
		// skipped.
		HashMap<CONTACT_TYPE, ArrayList<MyINFOContactItem>> list= contact.getContacts();

		ArrayList<MyINFOContactItem> adressList= list.get( CONTACT_TYPE.ADDRESS );
		if(adressList != null)
			for(MyINFOContactItem item : adressList){
				addSubLayout( innerBetweenHeight, subTitleSize, item, rowLayout, contentSize );
			}

		ArrayList<MyINFOContactItem> phoneList= list.get( CONTACT_TYPE.PHONE );
		if(phoneList != null)
			for(MyINFOContactItem item : phoneList){
				addSubLayout( innerBetweenHeight, subTitleSize, item, rowLayout, contentSize );
			}

		ArrayList<MyINFOContactItem> emailList= list.get( CONTACT_TYPE.EMAIL );
		if(emailList != null)
			for(MyINFOContactItem item : emailList){
				addSubLayout( innerBetweenHeight, subTitleSize, item, rowLayout, contentSize );
			}

		ArrayList<MyINFOContactItem> coordinatesList= list.get( CONTACT_TYPE.COORDINATES );
		if(coordinatesList != null)
			for(MyINFOContactItem item : coordinatesList){
				addSubLayout( innerBetweenHeight, subTitleSize, item, rowLayout, contentSize );
			}

		ArrayList<MyINFOContactItem> faxList= list.get( CONTACT_TYPE.FAX );
		if(faxList != null)
			for(MyINFOContactItem item : faxList){
				addSubLayout( innerBetweenHeight, subTitleSize, item, rowLayout, contentSize );
			}

		ArrayList<MyINFOContactItem> linkList= list.get( CONTACT_TYPE.LINK );
		if(linkList != null)
			for(MyINFOContactItem item : linkList){
				addSubLayout( innerBetweenHeight, subTitleSize, item, rowLayout, contentSize );
			}


		ArrayList<MyINFOContactItem> otherList= list.get( CONTACT_TYPE.OTHER );
		if(otherList != null)
			for(MyINFOContactItem item : otherList){
				addSubLayout( innerBetweenHeight, subTitleSize, item, rowLayout, contentSize );
			}
		// Each finished block is appended, so blocks appear in the order getAllContacts returned
		// the contacts.
		table.addView( rowLayout );
	}

	/**
	 * Adds one item line to rowLayout. Both branches assign rowContent, and the second switch then
	 * styles it and wires clicks according to the item's type.
	 */
	private void addSubLayout( int innerBetweenHeight, int subTitleSize, MyINFOContactItem item, LinearLayout rowLayout, int contentSize ){
		TextView rowContent;
		// Icons are 20dp square and the text sits 25dp to their right; both sizes are converted to
		// pixels using the display metrics.
		int iconsHeight= (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics() );
		int betweenHeight= (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics() );
		// Text-only form: the item title in bold, with the value on its own line below.
		if(!useIcons){

			// Info Subtitle
			TextView rowSubTitle= new TextView( getActivity() );
			LayoutParams subTitleParams= new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
			subTitleParams.topMargin= innerBetweenHeight;
			rowSubTitle.setLayoutParams( subTitleParams );
			rowSubTitle.setTextColor( Color.BLACK );
			rowSubTitle.setTextSize( TypedValue.COMPLEX_UNIT_PX, subTitleSize );
			rowSubTitle.setTypeface( null, Typeface.BOLD );
			rowSubTitle.setText( item.getTitle() );
			rowLayout.addView( rowSubTitle );
			// Info Text
			rowContent= new TextView( getActivity() );
			rowContent.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT ) );
			rowContent.setText( item.getValue() );
			rowContent.setTextColor( Color.BLACK );
			rowContent.setTextSize( TypedValue.COMPLEX_UNIT_PX, contentSize );
			rowLayout.addView( rowContent );
		}else{
			// Icon form: a horizontal row with the type icon and the value text; the item title is
			// not shown in this form.
			LinearLayout textIconLayout= new LinearLayout( getActivity() );
			LayoutParams textIconLayoutParams= new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			textIconLayout.setOrientation( LinearLayout.HORIZONTAL );
			textIconLayoutParams.topMargin= innerBetweenHeight;
			textIconLayout.setLayoutParams( textIconLayoutParams );


			ImageView iconSubTitle= new ImageView( getActivity() );
			iconSubTitle.setLayoutParams( new LinearLayout.LayoutParams( iconsHeight, iconsHeight ) );
			iconSubTitle.setScaleType( ImageView.ScaleType.FIT_CENTER );
			textIconLayout.addView( iconSubTitle );

			switch( item.getContactType() ){
				case COORDINATES:
					iconSubTitle.setImageResource( R.drawable.location_icon );

					break;
				case PHONE:
					iconSubTitle.setImageResource( R.drawable.phone_icon );
					break;
				case EMAIL:
					iconSubTitle.setImageResource( R.drawable.email_icon );
					break;
				case FAX:
					iconSubTitle.setImageResource( R.drawable.fax_icon );
					break;
				case ADDRESS:
					iconSubTitle.setImageResource( R.drawable.address_icon );
					break;
				case LINK:
					iconSubTitle.setImageResource( R.drawable.link_icon );
					break;
				// OTHER clears the image and falls through to default, which does nothing more.
				case OTHER:
					//TODO maybe add here an other icon, but just a question mark
					iconSubTitle.setImageDrawable( null );
				default:
					break;

			}

			rowContent= new TextView( getActivity() );
			LayoutParams subTitleParams= new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
			subTitleParams.leftMargin= betweenHeight;
			rowContent.setLayoutParams( subTitleParams );
			rowContent.setText( item.getValue() );
			rowContent.setTextColor( Color.BLACK );
			rowContent.setTextSize( TypedValue.COMPLEX_UNIT_PX, contentSize );

			textIconLayout.addView( rowContent );

			rowLayout.addView( textIconLayout );
		}

		// Fax, address and other items keep plain text and get no click handler.
		switch( item.getContactType() ){
			case PHONE:
				// Every tappable type gets the same styling: one fixed text colour and an
				// underline over the whole value.
				rowContent.setTextColor( Color.parseColor( "#0000aa" ) );
				final SpannableString phoneString= new SpannableString( item.getValue() );
				phoneString.setSpan( new UnderlineSpan(), 0, phoneString.length(), 0 );
				rowContent.setText( phoneString );
				// Taps go through getCallDialog, which checks the call permission before any
				// number is dialled.
				rowContent.setOnClickListener( v -> getCallDialog( item.getValue() ) );
				break;
			case EMAIL:
				// manages mail address
				rowContent.setTextColor( Color.parseColor( "#0000aa" ) );
				SpannableString mailString= new SpannableString( item.getValue() );
				mailString.setSpan( new UnderlineSpan(), 0, mailString.length(), 0 );
				rowContent.setText( mailString );
				rowContent.setOnClickListener( v -> {
					// Hands the address, as the recipient in EXTRA_EMAIL, to whatever activity
					// handles ACTION_SEND.
					Intent it= new Intent( Intent.ACTION_SEND );

					it.setType( "plain/text" );
					it.putExtra( Intent.EXTRA_EMAIL, new String[]{ item.getValue() } );
					startActivity( it );
				} );

				break;
			case COORDINATES:
				// manages coordinates address
				rowContent.setTextColor( Color.parseColor( "#0000aa" ) );
				SpannableString locationString= new SpannableString( item.getValue() );
				locationString.setSpan( new UnderlineSpan(), 0, locationString.length(), 0 );
				rowContent.setText( locationString );
				rowContent.setOnClickListener( v -> {
					PackageInfo pinfo;
					String currentVersionName;
					try{
						// Reads the installed version name of the maps package named here. If the
						// lookup throws, the name becomes an empty string, which does not start
						// with "7." and so leads to the intent branch.
						pinfo= getActivity().getPackageManager().getPackageInfo(
							"com.google.android.apps.maps", 0 );
						currentVersionName= pinfo.versionName;
					}catch(Exception e){
						currentVersionName= "";
					}
					// blocks the 7 version
					if(currentVersionName.startsWith( "7." )){
						Toast.makeText( getActivity(),
							"Actualize a aplicação Google Maps no seu telemóvel", Toast.LENGTH_SHORT ).show();
					}else{
						// The value becomes a geo: query around 0,0: a value of Main Street gives
						// geo:0,0?q=Main Street. The intent is aimed at a fixed activity class in
						// that package.
						String uriBegin= "geo:0,0?q=";
						String query= item.getValue();
						String uriString= uriBegin + query;
						Uri uri= Uri.parse( uriString );
						Intent it= new Intent( Intent.ACTION_VIEW, uri );

						it.setClassName( "com.google.android.apps.maps",
							"com.google.android.maps.MapsActivity" );
						startActivity( it );
					}
				} );
				break;
			case LINK:
				// manages web address
				rowContent.setTextColor( Color.parseColor( "#0000aa" ) );
				SpannableString linkString= new SpannableString( item.getValue() );
				linkString.setSpan( new UnderlineSpan(), 0, linkString.length(), 0 );
				rowContent.setText( linkString );
				rowContent.setOnClickListener( v -> {
					String url= item.getValue();
					if(!url.startsWith( "http://" ) && !url.startsWith( "https://" ))
						url= "http://" + url;
					Intent browserIntent= new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
					// If no activity can open the URL, a toast reports the error and the exception
					// goes no further.
					try{
						startActivity( browserIntent );
					}catch(ActivityNotFoundException e){
						e.printStackTrace();
						Toast.makeText( getActivity(), R.string.toast_error_opening_link, Toast.LENGTH_SHORT ).show();
					}
				} );
				break;
			default:
				break;
		}

	}


	/**
	 * Stores the number first, so that onRequestPermissionsResult can call back with it. With the
	 * permission granted, a yes/no dialog is shown, and its yes action starts ACTION_CALL on a
	 * tel: URI. Without the permission, a permission request is made and nothing is dialled yet.
	 */
	private void getCallDialog( String number ){
		phoneNumber= number;
		if(Utils.hasCallPhonePermission(context)){
			activity.showYesNoDialog(
				getResources().getString( R.string.contacs_calling_title ),
				getResources().getString( R.string.contacs_calling_string ) + " " + number + "?",
				getResources().getString( R.string.contacs_calling_yes ),
				getResources().getString( R.string.contacs_calling_no ), () -> {
					Intent intent= new Intent( Intent.ACTION_CALL );
					intent.setData( Uri.parse( "tel:" + number ) );
					startActivity( intent );
				}, null );
		}else if(!Utils.hasCallPhonePermission(context))
			Utils.requestCallPhonePermission( this, REQUEST_CODE_PHONE_CALL_PERMISSION );
		else
			activity.showErrorDialog( getString( R.string.no_location_permission_string ), true );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ){
		switch (requestCode){
			case REQUEST_CODE_PHONE_CALL_PERMISSION:
				// Only a granted first result reopens the dialog. A denial, or the empty result
				// array of a cancelled request, ends here without feedback.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					getCallDialog( phoneNumber );
				break;
		}
	}
}
