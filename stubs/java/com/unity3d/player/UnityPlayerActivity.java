// Stand-in for the Unity player activity that ViewEnum.UNITY opens (the story reader, a Unity
// scene, not part of this project). It shows the scenario asked for, and each button ends the
// story the way the Unity scene does: it starts VLViewUnityNavigateActivity with the JSON Unity
// sends in the String extra put_extra_unity_data, then finishes.
// Layout: src/main/res/layout/unity_player.xml (belongs to this stand-in).
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renralia.activity.VLViewUnityNavigateActivity;
import com.renralia.g.otonr.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPlayerActivity extends Activity {
	// Unityからの戻り先（return_view_id）
	private static final int RETURN_TOP = 1;
	private static final int RETURN_GENRE = 2;
	private static final int RETURN_CHARA_SELECT = 3;
	private static final int RETURN_CHARA_INTRO = 4;
	private static final int RETURN_CHAPTER = 5;

	// The app passes no season or genre to Unity, so the stand-in returns to the first ones.
	private static final int NEXT_SEASON_ID = 1;
	private static final int NEXT_GENRE_ID = 1;

	private int gstoryTypeId;
	private int scenarioId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unity_player);

		gstoryTypeId = getIntent().getIntExtra("put_extra_gstory_type_id", 0);
		scenarioId = getIntent().getIntExtra("put_extra_scenario_id", 0);

		TextView text = (TextView)findViewById(R.id.unityScenarioText);
		text.setText("Unity stand-in\ngstory_type_id=" + gstoryTypeId + "\nscenario_id=" + scenarioId);

		setReturnButton(R.id.unityReturnTop, RETURN_TOP);
		setReturnButton(R.id.unityReturnGenre, RETURN_GENRE);
		setReturnButton(R.id.unityReturnCharaSelect, RETURN_CHARA_SELECT);
		setReturnButton(R.id.unityReturnCharaIntro, RETURN_CHARA_INTRO);
		setReturnButton(R.id.unityReturnChapter, RETURN_CHAPTER);
	}

	private void setReturnButton(int id, final int returnViewId) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishStory(returnViewId);
			}
		});
	}

	/**
	 * ストーリー終了：戻り先をJSONにしてネイティブ画面へ戻る
	 */
	private void finishStory(int returnViewId) {
		boolean clear = ((CheckBox)findViewById(R.id.unityClearCheck)).isChecked();
		JSONObject json = new JSONObject();
		try {
			json.put("clear_flag", clear ? 1 : 0);
			json.put("return_view_id", returnViewId);
			json.put("next_season_id", NEXT_SEASON_ID);
			json.put("next_genre_id", NEXT_GENRE_ID);
			json.put("next_gstory_type_id", gstoryTypeId);
			json.put("next_scenario_id", scenarioId);
			json.put("free_play_end_flag", 0);
			json.put("next_free_play_flag", 0);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		Intent intent = new Intent(this, VLViewUnityNavigateActivity.class);
		intent.putExtra("put_extra_unity_data", json.toString());
		startActivity(intent);
		finish();
	}
}
