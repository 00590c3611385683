/*
 * Runs a chooser dialog with two tabs, a list and a map, switched by a pair of buttons, and
 * returns the picked operator zone or stop to the caller as an activity result. The activity never
 * creates the TabHost or loads the stops itself. Other code must call setTabHost before either tab
 * button is pressed, and setStops before getStops is read. changeToList and changeToMap keep the
 * current tab, the two button images and the highlighted separator in step. itemSelected is the
 * only exit that sets RESULT_OK.
 */
package pt.beware.buscore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;

import pt.beware.buscore.domain.OperatorZone;
import pt.beware.buscore.domain.Stop;

/**
 * Activity that shows all operator zones on a map and on a list.
 *
 */
public class StopChooserActivity extends BasicActivity {
	
	/**
	 * Extra keys under which itemSelected writes the chosen id into the result intent.
	 */
	public static String OPERATOR_ZONE_ID = "operator_zone_id";
	public static String STOP_ID = "stop_id";
	public static String STOP_LIST = "stop_list";
	
	
	private TabHost tabHost;
	private List<Stop> stops;
	private Button map_bt;
	private Button list_bt;
	
	private RelativeLayout separator_list;
	private RelativeLayout separator_map;
	
	private TextView instructionsText;
	RelativeLayout parentLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.near_dialog);
		
		parentLayout = (RelativeLayout) findViewById(R.id.parent_relative_layout);
		
		ImageView close = (ImageView) findViewById(R.id.close_bt);
		list_bt = (Button)findViewById(R.id.list_bt);
		map_bt = (Button)findViewById(R.id.map_bt);
		
		separator_list = (RelativeLayout) findViewById(R.id.sep_list);
		separator_map = (RelativeLayout) findViewById(R.id.sep_map);
		
		instructionsText = (TextView)findViewById(R.id.instructions_text);
		// Kept hidden until showTextView supplies an instruction.
		instructionsText.setVisibility(View.GONE);
		
		close.setOnClickListener(v -> finish());

		// Relies on setTabHost having been called first. The tag check skips the switch when the
		// list tab is already showing.
		list_bt.setOnClickListener(v -> {
			if(!tabHost.getCurrentTabTag().equals("list") )
				changeToList();
		});
		
		map_bt.setOnClickListener(v ->{
			if(! tabHost.getCurrentTabTag().equals("map"))
				changeToMap();
		});
		
		
	}
	
	public void setBackgroundRes(int res) {
		parentLayout.setBackgroundResource(res);
	}
	
	public void setTabHost(TabHost tabHost) {
		this.tabHost = tabHost;
	}
	
	public void setStops(List<Stop> stops) {
		this.stops = stops;
	}
	
	public List<Stop> getStops() {
		return stops;
	}

	public void showTextView(String instruction) {
		instructionsText.setText(instruction);
		instructionsText.setVisibility(View.VISIBLE);
	}
	
	/* Finishes the dialog with the selected operator zone or stop */
	public void itemSelected(Object item) {
		// Reuses the intent that started this activity as the result, so any extras it arrived
		// with are returned as well.
		Intent data = getIntent();
		
		// Any other item type, including null, adds no id but still finishes with RESULT_OK.
		if (item instanceof OperatorZone)
			data.putExtra(OPERATOR_ZONE_ID, ((OperatorZone)item).getId());
		else if (item instanceof Stop)
			data.putExtra(STOP_ID, ((Stop)item).getId());
		
		setResult(RESULT_OK, data);
	
		finish();
	}
	
	public void changeToList() {
		tabHost.setCurrentTabByTag("list");
		list_bt.setBackgroundResource(R.drawable.separador_lista_on);
		map_bt.setBackgroundResource(R.drawable.separador_mapa_off);
		separator_list.setBackgroundResource(R.drawable.retangulo_branco_separador_selecionado);
		// Clearing the other separator leaves exactly one tab highlighted.
		separator_map.setBackground(null);
	}
	
	public void changeToMap() {
		tabHost.setCurrentTabByTag("map");
		list_bt.setBackgroundResource(R.drawable.separador_lista_off);
		map_bt.setBackgroundResource(R.drawable.separador_mapa_on);
		separator_map.setBackgroundResource(R.drawable.retangulo_branco_separador_selecionado);
		separator_list.setBackground(null);
	}
}
