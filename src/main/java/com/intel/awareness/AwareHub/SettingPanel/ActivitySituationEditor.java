/*
 * Lets the user build or change a situation made of at most one trigger, a list of states and a
 * list of actions, each an instance of a plugin, together with a name and a category, and sends
 * the result to the service. onCreate reads an edit type from the intent, which decides whether
 * the situation is made new, taken from a parceled descriptor, or looked up later by id or unique
 * id once the service has delivered all situations. Each plugin instance is configured in the
 * plugin's own configurator activity; its returned parameter comes back through onActivityResult
 * and lands in mSituation. The service callbacks refill the plugin, category and situation caches
 * in mInfo, and each update rebuilds the condition list, action list, name field and category
 * spinner from mSituation.
 */
package com.intel.awareness.AwareHub.SettingPanel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.awareness.AwareHub.Plugin.IPlugin;
import com.intel.awareness.AwareHub.Plugin.PluginDescriptor;
import com.intel.awareness.AwareHub.R;
import com.intel.awareness.AwareHub.Service.IAwareHubService;
import com.intel.awareness.AwareHub.Service.InstanceDescriptor;
import com.intel.awareness.AwareHub.Service.SituationCategory;
import com.intel.awareness.AwareHub.Service.SituationDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Most service access and the shared mInfo cache, mContext and mIService come from
 * ActivitySituationBase; this class supplies the callbacks that base class invokes.
 */
public class ActivitySituationEditor extends ActivitySituationBase {
	private static final String TAG = "SituationEditorActivity";
	/**
	 * Database id of the plugin whose configurator was last started; onActivityResult reads it to
	 * know which plugin the returned parameter belongs to.
	 */
	private int mCurrentConfigPluginId = -1;
	/**
	 * Row index of the condition or action list entry being edited; for conditions it counts the
	 * trigger row, so it must be shifted by one before indexing the states when a trigger exists.
	 */
	private int mCurrentEditIndex = -1;

	private static final int REQUEST_NEW_INSTANCE = 1;
	private static final int REQUEST_EDIT_INSTANCE = 2;
	private static final int ANIMATION_TIME = 200;
	/**
	 * Stays null for edit types 3 and 4 until onGetAllSituations runs, and for unknown edit types;
	 * the add buttons and the save button check for null before using it.
	 */
	private SituationDescriptor mSituation = null;

	// Plugin types
	private static final int TYPE_TRIGGER = 1;
	/**
	 * getPluginType returns the plugin's raw mType, and handleNewInstance and handleEditInstance
	 * switch on it against these three values; any other value, including -1 for an unknown
	 * plugin, falls to the default branch and changes nothing.
	 */
	private static final int TYPE_STATE = 2;
	private static final int TYPE_ACTION = 4;

	private Intent mIntent = null;
	/**
	 * Raw edit type from the intent extra, -1 when absent; 3 and 4 also make
	 * onAwareHubServiceConnected fetch situations, and changeToStateNewSituationFromScratch resets
	 * it to 0 so later situation callbacks do not try the lookup again.
	 */
	private int mEditType;
	/**
	 * Only TYPE_ADD_SITUATION or TYPE_UPDATE_SITUATION; it picks the save button label and which
	 * success or failure toast onSetSituationResult shows.
	 */
	private int mRoughType;
	private int mEditId; // when editing a situation by id
	private String mEditUniqueId; // when editing a situation by unique id
	private static final int TYPE_UPDATE_SITUATION = 11;
	private static final int TYPE_ADD_SITUATION = 12;

	// This activity can be started in two ways, "Edit from template" or
	// "Add from scratch", thus UI should indicate which
	// one they are dealing with
	private Button mLeft;

	/**
	 * One adapter serves both the add-condition and the add-action dialogs; each button click
	 * clears and refills it before showing its dialog.
	 */
	private ArrayAdapter<Item> mDialogAdapter = null;
	private ArrayAdapter<Item> mConditionArrayAdapter = null;
	private ArrayAdapter<Item> mActionArrayAdapter = null;
	private AlertDialog mDialogConditions;
	private AlertDialog mDialogActions;
	private AlertDialog mDialogNewCategory;

	private static final int TOAST_DURATION = 3000;

	private EditText mSituationName = null;
	private ListView mConditionListView = null;
	private ListView mActionListView = null;
	private Spinner mCategories = null;
	private List<String> mCategoriesValue = new ArrayList<String>();
	private ArrayAdapter<String> mCategoryAdapter;

	private View mNewCategoryDialogView;
	private EditText mNewCategoryEditText;

	/**
	 * Localized labels for the fixed spinner entries; updateCategorySpinner always puts
	 * mAddCategory last, and CategorySelectedListener treats the last position as the request to
	 * create a category.
	 */
	private String mUncategorized;
	private String mAddCategory;

	private static final String BR = "<br/>";

	private TextView mNoteAddCondition;
	private TextView mNoteAddAction;

	/**
	 * Set when the create-category entry is picked; the next selection of an immutable category
	 * clears it instead of showing the immutable toast, so the reselection caused by rebuilding
	 * the spinner stays silent.
	 */
	private boolean mNewCategoryClicked = false;

	private PluginDescriptorComparator mPluginDescriptorSorter = new PluginDescriptorComparator();

	/**
	 * Sorts plugins by name; a null name on the left sorts first and a non-null left before a null
	 * right sorts last, and the result is folded to -1, 0 or 1.
	 */
	private class PluginDescriptorComparator implements Comparator<PluginDescriptor> {

		@Override
		public int compare(PluginDescriptor lhs, PluginDescriptor rhs) {
			if (lhs.mPluginName != null) {
				if (rhs.mPluginName != null) {
					int compareResult = lhs.mPluginName.compareTo(rhs.mPluginName);
					if (compareResult > 0) {
						return 1;
					} else if (compareResult < 0) {
						return -1;
					} else {
						return 0;
					}
				} else {
					return 1;
				}
			} else {
				return -1;
			}
		}
	}

	public static final String EXTRA_SITUATION_ID_KEY = "situaion_id_extra-key";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUncategorized = getResources().getString(R.string.un_categorized);
		mAddCategory = getResources().getString(R.string.new_category);
		mIntent = getIntent();
		// The existing case comments name each edit type; cases 0 to 2 make an add and cases 3 to
		// 5 an update, and a missing extra (-1) leaves mSituation null.
		mEditType = mIntent.getIntExtra("key_situation_edit_type", -1);
		switch (mEditType) {
		case 0: {
			// new situation from scratch
			mSituation = Utils.newSituationDescriptor();
			mRoughType = TYPE_ADD_SITUATION;
		}
			break;
		case 1: {
			// duplicate of a parceled situation with reset ids
			Bundle b = mIntent.getExtras();
			if (b != null) {
				SituationDescriptor sd = b.getParcelable("key_situation_descriptor");
				if (sd != null) {
					// duplicate() is used so the parceled descriptor itself is not edited; case 1
					// also clears its ids, while case 2 keeps them.
					mSituation = sd.duplicate();
					Utils.resetSituationIds(mSituation);
				}
			}
			mRoughType = TYPE_ADD_SITUATION;
		}
			break;
		case 2: {
			// duplicate of a parceled situation
			Bundle b = mIntent.getExtras();
			if (b != null) {
				SituationDescriptor sd = b.getParcelable("key_situation_descriptor");
				if (sd != null) {
					mSituation = sd.duplicate();
				}
			}
			mRoughType = TYPE_ADD_SITUATION;
		}
			break;

		case 3: {
			// edit a situation by id
			Bundle b = mIntent.getExtras();
			if (b != null) {
				mEditId = b.getInt("key_situation_id");
			}
			mRoughType = TYPE_UPDATE_SITUATION;
		}
			break;
		case 4: {
			// edit a situation by unique id
			Bundle b = mIntent.getExtras();
			if (b != null) {
				mEditUniqueId = b.getString("key_situation_unique_id");
			}
			mRoughType = TYPE_UPDATE_SITUATION;
		}
			break;
		case 5: {
			// edit a parceled situation
			Bundle b = mIntent.getExtras();
			if (b != null) {
				mSituation = b.getParcelable("key_situation_descriptor");
			}
			mRoughType = TYPE_UPDATE_SITUATION;
			break;
		}
		default:
			break;
		}

		// We are using one ui component for the main part
		setContentView(R.layout.activity_situation_editor);

		// Inflated once and reused by every new-category dialog, so its text field keeps the last
		// typed name between dialogs.
		mNewCategoryDialogView = getLayoutInflater().inflate(R.layout.new_category_dialog, null);
		mNewCategoryEditText = (EditText) mNewCategoryDialogView.findViewById(R.id.category_name);

		// Customize Add Condition Button
		Button addConditions = (Button) findViewById(R.id.bt_add_conditions);
		if (addConditions != null) {
			addConditions.setText(Html.fromHtml(getResources().getString(R.string.add_conditions_html, BR)));
		}

		// Customize Add Action Button
		Button addActions = (Button) findViewById(R.id.bt_add_actions);
		if (addActions != null) {
			addActions.setText(Html.fromHtml(getResources().getString(R.string.add_actions_html, BR)));
		}

		mSituationName = (EditText) findViewById(R.id.title_situation);

		// Plain adapter plus the plugin icon; Item.toString supplies the text, so only the icon
		// needs setting here.
		mDialogAdapter = new ArrayAdapter<Item>(this, R.layout.situation_dialog_item, R.id.situationDialogText) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				ImageView icon = (ImageView) view.findViewById(R.id.situationDialogIcon);
				if (icon != null) {
					icon.setImageDrawable(mDialogAdapter.getItem(position).mIcon);
				}
				return view;
			}
		};

		// Initialize Condition List View
		mConditionArrayAdapter = new ArrayAdapter<Item>(this, R.layout.list_item_plugin_instance,
				R.id.txv_plugin_instance_list_item) {
			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {
				final int pos = position;
				final View view = super.getView(position, convertView, parent);
				final ImageView icon = (ImageView) view.findViewById(R.id.img_plugin_icn);
				icon.setImageDrawable(mConditionArrayAdapter.getItem(position).mIcon);

				TextView description = (TextView) view.findViewById(R.id.plugin_instance_status);
				// Row layout of the condition list: with no trigger, row n is state n; with a
				// trigger, row 0 is the trigger and row n is state n-1. For a trigger and two
				// states, row 2 shows states index 1.
				if (mSituation.mTrigger == null) {
					description.setText(mSituation.getStates().get(position).mDescription);
				} else {
					if (position == 0) {
						description.setText(mSituation.mTrigger.mDescription);
					} else {
						description.setText(mSituation.getStates().get(position - 1).mDescription);
					}
				}

				ImageView imageDel = (ImageView) view.findViewById(R.id.img_plugin_instance_list_item_delete);
				imageDel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Animation animation = AnimationUtils.loadAnimation(view.getContext(),
								R.anim.slide_out_to_right);
						view.startAnimation(animation);
						Handler handle = new Handler();
						// The entry is removed only after the 200 ms slide-out has run; the size
						// check skips removal if the list has already shrunk past the captured
						// position in the meantime.
						handle.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Uses the same row mapping as the text above: deleting row 0 with
								// a trigger clears the trigger, any other row removes the shifted
								// state.
								if (mSituation.mTrigger == null) {
									if (mSituation.getStates().size() > pos) {
										mSituation.getStates().remove(pos);
									}
								} else {
									if (pos == 0) {
										mSituation.mTrigger = null;
									} else {
										if (mSituation.getStates().size() > pos - 1) {
											mSituation.getStates().remove(pos - 1);
										}
									}
								}

								// Rebuilding the adapter from mSituation redraws all rows and
								// moves the empty note and list height to match.
								updateConditionListView();
								animation.cancel();
							}
						}, ANIMATION_TIME);
					}
				});
				return view;
			}
		};
		mConditionListView = (ListView) findViewById(R.id.lstv_states);
		if (mConditionListView != null) {
			mConditionListView.setAdapter(mConditionArrayAdapter);
			// Tapping a row reopens the plugin's configurator with the stored parameter, which
			// makes it an edit request; mCurrentEditIndex remembers the row for
			// handleEditInstance.
			mConditionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mCurrentEditIndex = position;
					if (mSituation.mTrigger == null) {
						startConfigureActivity(mSituation.getStates().get(position).mPluginId, mSituation.getStates()
								.get(position).mParam);
					} else {
						if (position == 0) {
							startConfigureActivity(mSituation.mTrigger.mPluginId, mSituation.mTrigger.mParam);
						} else {
							startConfigureActivity(mSituation.getStates().get(position - 1).mPluginId, mSituation
									.getStates().get(position - 1).mParam);
						}
					}
				}
			});
		}

		// Initialize Action List View
		mActionArrayAdapter = new ArrayAdapter<Item>(this, R.layout.list_item_plugin_instance,
				R.id.txv_plugin_instance_list_item) {
			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {
				final int pos = position;
				final View view = super.getView(position, convertView, parent);
				final ImageView icon = (ImageView) view.findViewById(R.id.img_plugin_icn);
				icon.setImageDrawable(mActionArrayAdapter.getItem(position).mIcon);

				final ImageView tagIcon = (ImageView) view.findViewById(R.id.ic_tag);
				tagIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_tag_action));

				TextView description = (TextView) view.findViewById(R.id.plugin_instance_status);
				description.setText(mSituation.getActions().get(position).mDescription);

				// set delete button onclick listener
				ImageView imageDel = (ImageView) view.findViewById(R.id.img_plugin_instance_list_item_delete);
				imageDel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Animation animation = AnimationUtils.loadAnimation(view.getContext(),
								R.anim.slide_out_to_right);
						view.startAnimation(animation);
						Handler handle = new Handler();
						handle.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (mSituation.getActions().size() > pos) {
									mSituation.getActions().remove(pos);
								}
								updateActionListView();

								animation.cancel();
							}
						}, ANIMATION_TIME);

					}
				});

				return view;
			}
		};
		mActionListView = (ListView) findViewById(R.id.lstv_actions);
		if (mActionListView != null) {
			mActionListView.setAdapter(mActionArrayAdapter);
			mActionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					mCurrentEditIndex = position;
					startConfigureActivity(mSituation.getActions().get(position).mPluginId, mSituation.getActions()
							.get(position).mParam);
				}
			});
		}

		// Add Condition Button Observer
		if (findViewById(R.id.bt_add_conditions) != null) {
			findViewById(R.id.bt_add_conditions).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Nothing to add to until the situation has loaded (or with no edit type).
					if (mSituation == null) {
						return;
					}
					mDialogAdapter.clear();

					ArrayList<PluginDescriptor> conditions = getAvailableConditionPlugins();
					Collections.sort(conditions, mPluginDescriptorSorter);

					// Once a trigger is set, trigger-type plugins are left out, so a situation
					// holds at most one trigger through this dialog.
					boolean triggerSet = false;
					if (mSituation.mTrigger != null) {
						triggerSet = true;
					}
					boolean selected;
					for (PluginDescriptor pd : conditions) {
						if (triggerSet) {
							if (PluginDescriptor.TYPE.CONDITION.TRIGGER.checkType(pd.mType)) {
								continue;
							}
						}
						selected = false;
						// Plugins already used as a state are skipped, so each state plugin
						// appears at most once in the offer.
						for (InstanceDescriptor descriptor : mSituation.getStates()) {
							if (descriptor.mPluginId == pd.mDBId) {
								selected = true;
								break;
							}
						}
						if (!selected) {
							mDialogAdapter.add(new Item(pd.mDBId, pd.mPluginName, mInfo.getPluginDrawable(pd.mDBId)));
						}
					}

					// Picking an entry starts the configurator with a null parameter, which makes
					// it a new-instance request.
					mDialogConditions = new AlertDialog.Builder(ActivitySituationEditor.this)
							.setTitle(R.string.situation_dlg_title_add_condition)
							.setAdapter(mDialogAdapter, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startConfigureActivity(mDialogAdapter.getItem(which).mId, null);
								}
							}).show();
				}
			});
		}

		// Add Action Button Observer
		if (findViewById(R.id.bt_add_actions) != null) {
			findViewById(R.id.bt_add_actions).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mSituation == null) {
						return;
					}
					mDialogAdapter.clear();
					ArrayList<PluginDescriptor> actions = getAvailableActionPlugins();
					Collections.sort(actions, mPluginDescriptorSorter); // sort
																		// the
																		// actions
																		// list
																		// alphabetically
					boolean selected;
					// Same filtering as for conditions, but against the existing actions and
					// without any trigger rule.
					for (PluginDescriptor pd : actions) {
						selected = false;
						for (InstanceDescriptor descriptor : mSituation.getActions()) {
							if (descriptor.mPluginId == pd.mDBId) {
								selected = true;
								break;
							}
						}
						if (!selected) {
							mDialogAdapter.add(new Item(pd.mDBId, pd.mPluginName, mInfo.getPluginDrawable(pd.mDBId)));
						}
					}

					mDialogActions = new AlertDialog.Builder(ActivitySituationEditor.this)
							.setTitle(R.string.situation_dlg_title_add_action)
							.setAdapter(mDialogAdapter, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startConfigureActivity(mDialogAdapter.getItem(which).mId, null);
								}
							}).show();
				}
			});
		}

		// Left / Right Button
		mLeft = (Button) findViewById(R.id.action_left);
		if (mLeft != null) {
			// Label depends on mRoughType as set in onCreate; changeToStateNewSituationFromScratch
			// relabels the button later if an update falls back to a new situation.
			if (mRoughType == TYPE_UPDATE_SITUATION) {
				mLeft.setText(R.string.update_situation);
			} else {
				mLeft.setText(R.string.add_situation);
			}
			mLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checks run in order: a condition (trigger or state), then an action, then a
					// non-empty name; only the first failing one is reported and nothing is saved.
					if (mSituation != null) {
						// Check if every thing is alright
						if (mSituation.mTrigger == null && mSituation.getStates().size() == 0) {
							Toast.makeText(mContext, R.string.condition_needed, TOAST_DURATION).show();
						} else if (mSituation.getActions().size() == 0) {
							Toast.makeText(mContext, R.string.action_needed, TOAST_DURATION).show();
						} else if (mSituationName.getText().toString().isEmpty()) {
							Toast.makeText(mContext, R.string.name_needed, TOAST_DURATION).show();
						} else {
							// The name is copied from the text field only here, so typed changes
							// reach mSituation only when saving.
							mSituation.mName = mSituationName.getText().toString();
							setSituation(mSituation);
							// The activity finishes right after starting the asynchronous save;
							// the success or failure toast is shown from the task's postExecute.
							finish();
						}
					}
				}
			});
		}

		if (findViewById(R.id.action_right) != null) {
			findViewById(R.id.action_right).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// cancel change situation
					ActivitySituationEditor.this.finish();
				}
			});
		}

		// Category Spinner
		mCategories = (Spinner) findViewById(R.id.categories);
		// Adapter wraps mCategoriesValue, which updateCategorySpinner clears and refills; it is
		// recreated there each time.
		mCategoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCategoriesValue);
		mCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if (mCategories != null) {
			mCategories.setAdapter(mCategoryAdapter);
			mCategories.setOnItemSelectedListener(new CategorySelectedListener());
		}

		mNoteAddCondition = (TextView) findViewById(R.id.states_empty_view);
		mNoteAddAction = (TextView) findViewById(R.id.actions_empty_view);

		// At this point mInfo may hold no categories yet; onGetAllSituationCategories and
		// onGetAllSituations rebuild the spinner again when data arrives.
		updateCategorySpinner();

	}

	/**
	 * Any of the three dialogs may never have been created, hence the null checks.
	 */
	private void dismissDialogs() {
		Log.i(TAG, "Dismiss Dialog");
		if (mDialogNewCategory != null) {
			mDialogNewCategory.dismiss();
		}
		if (mDialogConditions != null) {
			mDialogConditions.dismiss();
		}
		if (mDialogActions != null) {
			mDialogActions.dismiss();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dialogs are closed when the activity stops so none stays attached to a window that is
		// going away.
		dismissDialogs();
	}

	/**
	 * Fills only what is missing: an empty name takes the plugin's name, and an empty description
	 * is computed by giving the parameter to a plugin instance and asking for its description. If
	 * the plugin or instance is unknown, the field is left as is.
	 */
	private void loadInstanceDescription(InstanceDescriptor isd) {
		if (isd.mName == null || isd.mName.isEmpty()) {
			PluginDescriptor pd = getPluginDescriptor(isd.mPluginId);
			if (pd != null) {
				isd.mName = pd.mPluginName;
			}
		}

		if (isd.mDescription == null || isd.mDescription.isEmpty()) {
			IPlugin instance = mInfo.getPluginInstance(isd.mPluginId);
			if (instance != null) {
				instance.setParam(isd.mParam);
				isd.mDescription = instance.getDescription();
			}
		}
	}

	/*
	 * Load trigger, states' and actions' descriptions if they are not known.
	 */
	private void loadSituationDescriptions(SituationDescriptor sd) {
		if (sd.mTrigger != null) {
			loadInstanceDescription(sd.mTrigger);
		}

		for (InstanceDescriptor isd : sd.getStates()) {
			loadInstanceDescription(isd);
		}

		for (InstanceDescriptor isd : sd.getActions()) {
			loadInstanceDescription(isd);
		}
	}

	/**
	 * A null result means creating the category failed.
	 */
	private void onSetSituationCategoryResult(SituationCategory result) {
		if (result == null) {
			Toast.makeText(mContext, R.string.create_category_failed, TOAST_DURATION).show();
		} else {
			Toast.makeText(mContext, R.string.create_category_succeeded, TOAST_DURATION).show();
		}
	}

	/**
	 * Picks one of four toasts from the result (null means failure) and whether this was an update
	 * or an add.
	 */
	private void onSetSituationResult(SituationDescriptor result) {
		if (result == null) {
			if (mRoughType == TYPE_UPDATE_SITUATION) {
				Toast.makeText(mContext, R.string.update_situation_failed, TOAST_DURATION).show();
			} else {
				Toast.makeText(mContext, R.string.add_situation_failed, TOAST_DURATION).show();
			}
		} else {
			if (mRoughType == TYPE_UPDATE_SITUATION) {
				Toast.makeText(mContext, R.string.update_situation_succeeded, TOAST_DURATION).show();
			} else {
				Toast.makeText(mContext, R.string.add_situation_succeeded, TOAST_DURATION).show();
			}
		}
	}

	/**
	 * Service task subclasses that only route the result to the handlers above.
	 */
	private class SetSituationCategory extends AsyncTasks.TaskSetSituationCategory {
		public SetSituationCategory(IAwareHubService service) {
			super(service);
		}

		@Override
		protected void postExecute(SituationCategory result) {
			onSetSituationCategoryResult(result);
		}
	}

	private class SetSituation extends AsyncTasks.TaskSetSituation {
		public SetSituation(IAwareHubService service) {
			super(service);
		}

		@Override
		protected void postExecute(SituationDescriptor result) {
			onSetSituationResult(result);
		}
	}

	/**
	 * Runs the category creation on the service; the new category reaches the spinner through
	 * situationCategoryChangedCallback when the service reports the change.
	 */
	private void setSituationCategory(SituationCategory sc) {
		SetSituationCategory task = new SetSituationCategory(mIService);
		task.execute(sc);
	}

	private void setSituation(SituationDescriptor sd) {
		SetSituation task = new SetSituation(mIService);
		task.execute(sd);
	}

	/**
	 * A null parameter starts a new-instance request, otherwise the parameter is passed in the
	 * intent extra and an edit request is made. Unknown plugin ids are logged and nothing starts.
	 */
	private void startConfigureActivity(int id, String param) {
		Intent intent = new Intent();
		PluginDescriptor descriptor = getPluginDescriptor(id);
		if (descriptor == null) {
			Log.e(TAG, "Can't get the PluginDescriptor with id = " + id);
			return;
		}
		intent.setClassName(descriptor.mPkgName, descriptor.mConfiguratorActivityName);
		int requestCode;

		if (param == null) {
			requestCode = REQUEST_NEW_INSTANCE;
		} else {
			requestCode = REQUEST_EDIT_INSTANCE;
			intent.putExtra("iplugin-param-extra", param);
		}
		// Saved before starting so onActivityResult can tell which plugin answered.
		mCurrentConfigPluginId = id;
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Looks the plugin up by its database id in the cached plugin map; null when not cached.
	 */
	@Override
	public PluginDescriptor getPluginDescriptor(int id) {
		return mInfo.getPlugins().get(id);
	}

	/**
	 * Adapter entry for both list views and the add dialogs: plugin id, display text and icon.
	 */
	private class Item {
		public final int mId;
		public final String mName;
		public final Drawable mIcon; // icon to be displayed in the popup

		public Item(int id, String name, Drawable icon) {
			mId = id;
			mName = name;
			mIcon = icon;
		}

		/**
		 * ArrayAdapter shows this text in each row.
		 */
		@Override
		public String toString() {
			return mName;
		}
	}

	/**
	 * Adds a fresh instance for the plugin from mCurrentConfigPluginId, with id -1, the
	 * situation's database id, the plugin's name and type, and the description produced by the
	 * plugin instance for param. A trigger replaces any existing trigger, a state or action is
	 * appended.
	 */
	private void handleNewInstance(String param) {
		int configType = getPluginType(mCurrentConfigPluginId);
		String description = null;
		IPlugin instance = mInfo.getPluginInstance(mCurrentConfigPluginId);
		if (instance != null) {
			instance.setParam(param);
			description = instance.getDescription();
		}

		Log.i(TAG, "handleNewInstance " + mCurrentConfigPluginId + " config Type " + configType);
		PluginDescriptor pd = getPluginDescriptor(mCurrentConfigPluginId);
		// Without a descriptor no instance is added, even if a description was computed.
		if (pd == null) {
			return;
		}
		switch (configType) {
		case TYPE_TRIGGER:
			mSituation.mTrigger = new InstanceDescriptor(-1, mSituation.mDBId, mCurrentConfigPluginId, pd.mPluginName,
					param, pd.mType, description);
			updateConditionListView();
			break;
		case TYPE_STATE:
			mSituation.getStates().add(
					new InstanceDescriptor(-1, mSituation.mDBId, mCurrentConfigPluginId, pd.mPluginName, param,
							pd.mType, description));
			updateConditionListView();
			break;
		case TYPE_ACTION:
			mSituation.getActions().add(
					new InstanceDescriptor(-1, mSituation.mDBId, mCurrentConfigPluginId, pd.mPluginName, param,
							pd.mType, description));
			updateActionListView();
			break;
		default:
			// this shouldn't happen;
			break;
		}
	}

	/**
	 * Updates parameter and description of the instance being edited. The trigger is edited
	 * directly; for a state, mCurrentEditIndex is shifted down by one when a trigger occupies row
	 * 0, so row 2 with a trigger becomes states index 1.
	 */
	private void handleEditInstance(String param) {
		int configType = getPluginType(mCurrentConfigPluginId);
		Log.i(TAG, "handleNewInstance " + mCurrentConfigPluginId + " config Type " + configType);

		String description = null;
		IPlugin instance = mInfo.getPluginInstance(mCurrentConfigPluginId);
		if (instance != null) {
			instance.setParam(param);
			description = instance.getDescription();
		}

		switch (configType) {
		case TYPE_TRIGGER:
			if (mSituation.mTrigger != null) {
				mSituation.mTrigger.mParam = param;
				mSituation.mTrigger.mDescription = description;
				updateConditionListView();
			} else {
				Log.e(TAG, "This Shouldn't Happen!");
			}
			break;
		case TYPE_STATE:
			// Range check covers both the shift to -1 and a list that shrank since the row was
			// tapped.
			int listIndex;
			if (mSituation.mTrigger != null) {
				listIndex = mCurrentEditIndex - 1;
			} else {
				listIndex = mCurrentEditIndex;
			}
			if (listIndex >= mSituation.getStates().size() || listIndex < 0) {
				Log.e(TAG, "This Shouldn't Happen!");
			} else {
				mSituation.getStates().get(listIndex).mParam = param;
				mSituation.getStates().get(listIndex).mDescription = description;
				updateConditionListView();
			}
			break;
		case TYPE_ACTION:
			// Action rows map one to one onto the actions list, so no shift is needed.
			if (mCurrentEditIndex >= mSituation.getActions().size()) {
				Log.e(TAG, "This Shouldn't Happen!");
			} else {
				mSituation.getActions().get(mCurrentEditIndex).mParam = param;
				mSituation.getActions().get(mCurrentEditIndex).mDescription = description;
				updateActionListView();
			}
			break;
		default:
			// this shouldn't happen
			break;
		}
	}

	/**
	 * Any returned intent carrying a parameter extra is applied; without data or without the extra
	 * nothing changes. The request code chosen in startConfigureActivity decides between adding
	 * and editing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) {
			return;
		}
		String param = data.getStringExtra("iplugin-param-extra");
		if (param == null) {
			return;
		}
		switch (requestCode) {
		case REQUEST_NEW_INSTANCE:
			handleNewInstance(param);
			break;
		case REQUEST_EDIT_INSTANCE:
			handleEditInstance(param);
			break;
		default:
			// this shouldn't happen
			break;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// UI Functions
	// ///////////////////////////////////////////////////////////////////////////
	/* Update Category Information for all in range UI components */
	private void updateCategories(HashMap<Integer, SituationCategory> categories) {
		// Stores the categories in mInfo and redraws the spinner from them.
		Log.i(TAG, "update categories");
		mInfo.setSituationCategories(categories);
		updateCategorySpinner();
	}

	/* Update Plugin Information for all in range UI components */
	private void updatePlugins(HashMap<Integer, PluginDescriptor> plugins) {
		// A null map is ignored; an empty one is stored but only a toast is shown and the lists
		// are not rebuilt.
		Log.i(TAG, "update plugins and UI");
		if (plugins != null) {
			mInfo.setPlugins(plugins);
		} else {
			return;
		}

		if (plugins.size() == 0) {
			Toast.makeText(mContext, R.string.no_plugins_found, TOAST_DURATION).show();
			return;
		}

		// Descriptions can only be filled in once plugins are known, so situations loaded before
		// plugins get their names and descriptions here.
		if (mSituation != null) {
			loadSituationDescriptions(mSituation);
		}

		updateConditionListView();
		updateActionListView();
		updateEditText();
	}

	/**
	 * Returns the plugin's raw mType, or -1 for an unknown id.
	 */
	private int getPluginType(int pluginId) {
		PluginDescriptor pd = mInfo.getPlugins().get(pluginId);
		if (pd != null) {
			return pd.mType;
		} else {
			return -1;
		}
	}

	/**
	 * Builds the spinner entries: when the situation's category is known it comes first, then the
	 * other categories, then the uncategorized label; otherwise the uncategorized label comes
	 * first, then all categories. The create-category label is always last. Example: situation in
	 * category 7 with categories 3 and 7 gives name of 7, name of 3, uncategorized, new category.
	 */
	private void updateCategorySpinner() {
		mCategoriesValue.clear();
		HashMap<Integer, SituationCategory> categories = mInfo.getSituationCategories();
		if (mSituation != null && (mSituation == null || categories.containsKey(mSituation.mType))) {
			int cId = mSituation.mType;
			SituationCategory belongedSC = categories.get(cId);
			if (belongedSC != null) {
				mCategoriesValue.add(belongedSC.mName);
			}
			for (Integer i : categories.keySet()) {
				SituationCategory sc = categories.get(i);
				if (sc != null) {
					if (i.intValue() != cId) {
						mCategoriesValue.add(sc.mName);
					}
				}
			}
			mCategoriesValue.add(mUncategorized);
		} else {
			mCategoriesValue.add(mUncategorized);
			for (SituationCategory sc : categories.values()) {
				mCategoriesValue.add(sc.mName);
			}
		}
		mCategoriesValue.add(mAddCategory);
		Log.i(TAG, "Categories that are going to be shown:");
		for (String s : mCategoriesValue) {
			Log.i(TAG, s);
		}
		// A new adapter is set so the spinner shows the rebuilt list, with the first entry
		// selected.
		mCategoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCategoriesValue);
		mCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if (mCategories != null) {
			mCategories.setAdapter(mCategoryAdapter);
		}
	}

	/**
	 * Only a non-empty stored name overwrites the text field, so an empty name keeps whatever the
	 * user typed.
	 */
	private void updateEditText() {
		if (mSituation != null) {
			if (mSituation.mName != null && !mSituation.mName.isEmpty()) {
				mSituationName.setText(mSituation.mName, TextView.BufferType.EDITABLE);
			}
		}
	}

	/**
	 * Rebuilds the rows from the trigger then the states; the finally block always refreshes the
	 * adapter, the empty-list note and the list height, even when mSituation is null and the list
	 * is left empty.
	 */
	private void updateConditionListView() {
		try {
			mConditionArrayAdapter.clear();
			if (mSituation == null) {
				return;
			}
			if (mSituation.mTrigger != null) {
				mConditionArrayAdapter.add(new Item(mSituation.mTrigger.mPluginId, mSituation.mTrigger.mName, mInfo
						.getPluginDrawable(mSituation.mTrigger.mPluginId)));
			}

			for (InstanceDescriptor descriptor : mSituation.getStates()) {
				mConditionArrayAdapter.add(new Item(descriptor.mPluginId, descriptor.mName, mInfo
						.getPluginDrawable(descriptor.mPluginId)));
			}
		} finally {
			mConditionArrayAdapter.notifyDataSetChanged();
			if (mConditionArrayAdapter.isEmpty()) {
				mNoteAddCondition.setVisibility(View.VISIBLE);
			} else {
				mNoteAddCondition.setVisibility(View.GONE);
			}
			updateListViewSize(mConditionListView);
		}
	}

	/**
	 * Same rebuild as for conditions, from the actions only.
	 */
	private void updateActionListView() {
		try {
			mActionArrayAdapter.clear();
			if (mSituation == null) {
				return;
			}
			for (InstanceDescriptor descriptor : mSituation.getActions()) {
				mActionArrayAdapter.add(new Item(descriptor.mPluginId, descriptor.mName, mInfo
						.getPluginDrawable(descriptor.mPluginId)));
			}
		} finally {
			mActionArrayAdapter.notifyDataSetChanged();
			if (mActionArrayAdapter.isEmpty()) {
				mNoteAddAction.setVisibility(View.VISIBLE);
			} else {
				mNoteAddAction.setVisibility(View.GONE);
			}
			updateListViewSize(mActionListView);
		}
	}

	/**
	 * Collects non-hidden plugins whose type passes the condition check; the order follows the
	 * map's key iteration, so callers sort the result.
	 */
	private ArrayList<PluginDescriptor> getAvailableConditionPlugins() {
		ArrayList<PluginDescriptor> resList = new ArrayList<PluginDescriptor>();
		PluginDescriptor descriptor;
		for (Integer i : mInfo.getPlugins().keySet()) {
			descriptor = mInfo.getPlugins().get(i);
			if (descriptor != null) {
				if (PluginDescriptor.TYPE.CONDITION.checkType(descriptor.mType)) {
					// skip hidden plugins
					if (descriptor.mHidden != PluginDescriptor.HIDDEN) {
						resList.add(descriptor);
					}
				}
			}
		}
		return resList;
	}

	/**
	 * Same as for conditions, using the action type check.
	 */
	private ArrayList<PluginDescriptor> getAvailableActionPlugins() {
		ArrayList<PluginDescriptor> resList = new ArrayList<PluginDescriptor>();
		PluginDescriptor descriptor;
		for (Integer i : mInfo.getPlugins().keySet()) {
			descriptor = mInfo.getPlugins().get(i);
			if (descriptor != null) {
				if (PluginDescriptor.TYPE.ACTION.checkType(descriptor.mType)) {
					// skip hidden plugins
					if (descriptor.mHidden != PluginDescriptor.HIDDEN) {
						resList.add(descriptor);
					}
				}
			}
		}
		return resList;
	}

	/**
	 * Fallback when the situation asked for cannot be edited: a blank new situation is used and
	 * the save button now adds instead of updating.
	 */
	private void changeToStateNewSituationFromScratch() {
		mEditType = 0;
		mRoughType = TYPE_ADD_SITUATION;
		mSituation = Utils.newSituationDescriptor();
		mLeft.setText(R.string.add_situation);
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Async Task Callback
	// ////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onAwareHubServiceConnected() {
		// Plugins and categories are always fetched; situations are fetched only when the one to
		// edit must be looked up by id or unique id.
		pullPlugins();
		pullSituationCategories();
		if (mEditType == 3 || mEditType == 4) {
			pullSituations();
		}
	}

	/**
	 * For edit types 3 and 4, finds the situation by id or unique id; a template or a missing
	 * situation shows a toast and switches to a blank new situation, otherwise the editor works on
	 * the object returned by duplicate(). Either way descriptions are filled in and all widgets
	 * redrawn.
	 */
	@Override
	protected void onGetAllSituations(HashMap<Integer, SituationDescriptor> result) {
		mInfo.setSituations(result);
		if (mEditType == 3) {
			SituationDescriptor sd = mInfo.getNormalSituationOfId(mEditId);
			if (sd != null) {
				if (Utils.isTemplateSituation(sd)) {
					Toast.makeText(mContext, R.string.cannot_edit_template, TOAST_DURATION).show();
					changeToStateNewSituationFromScratch();
				} else {
					mSituation = sd.duplicate();
				}
				if (mSituation != null) {
					loadSituationDescriptions(mSituation);
				}
			} else {
				Toast.makeText(mContext, R.string.no_such_situation, TOAST_DURATION).show();
				changeToStateNewSituationFromScratch();
			}

		} else if (mEditType == 4) {
			SituationDescriptor sd = mInfo.getNormalSituationOfUniqueId(mEditUniqueId);
			if (sd != null) {
				if (Utils.isTemplateSituation(sd)) {
					Toast.makeText(mContext, R.string.cannot_edit_template, TOAST_DURATION).show();
					changeToStateNewSituationFromScratch();
				} else {
					mSituation = sd.duplicate();
				}
				if (mSituation != null) {
					loadSituationDescriptions(mSituation);
				}
			} else {
				Toast.makeText(mContext, R.string.no_such_situation, TOAST_DURATION).show();
				changeToStateNewSituationFromScratch();
			}
		}
		// Widgets are rebuilt for every edit type, since this is where a looked-up situation first
		// becomes visible.
		updateConditionListView();
		updateActionListView();
		updateEditText();
		updateCategorySpinner();
	}

	@Override
	protected void onGetAwareHubKey(String result) {
	}

	@Override
	protected void onGetAllPlugins(HashMap<Integer, PluginDescriptor> result) {
		updatePlugins(result);
	}

	@Override
	protected void onGetAllSituationCategories(HashMap<Integer, SituationCategory> result) {
		updateCategories(result);
	}

	// //////////////////////////
	// Service Changed Callback
	// /////////////////////////

	@Override
	protected void pluginChangedCallback() {
		// If you update plugins, you need to update Situation too
		pullPlugins();
	}

	/**
	 * Changes to situations or history do not refresh the editor, so edits in progress are not
	 * replaced.
	 */
	@Override
	protected void situationChangedCallback() {
	}

	@Override
	protected void situationHistoryChangedCallback() {
	}

	@Override
	protected void situationCategoryChangedCallback() {
		// A category change refetches categories, which ends in updateCategories redrawing the
		// spinner.
		pullSituationCategories();
	}

	/**
	 * Sizes the list to show all its rows by measuring each row view unconstrained and adding the
	 * dividers between them. Example: three rows of 60 px with a 2 px divider give 180 + 2 × 2 =
	 * 184 px. With no adapter the height is left unchanged.
	 */
	private void updateListViewSize(ListView myListView) {
		ListAdapter myListAdapter = myListView.getAdapter();
		ViewGroup.LayoutParams params = myListView.getLayoutParams();

		if (myListAdapter != null) {
			int numberOfItems = myListAdapter.getCount();

			int totalItemsHeight = 0;
			for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
				// get the item view
				View item = myListAdapter.getView(itemPos, null, myListView);

				// calculate the item height (it must be called after the
				// creation)
				item.measure(0, 0);

				// sum all the heights
				totalItemsHeight += item.getMeasuredHeight();
			}

			// calc the total height considering the dividers
			int totalDividersHeight = myListView.getDividerHeight() * Math.max(numberOfItems - 1, 0);

			// set the total height
			params.height = totalItemsHeight + totalDividersHeight;

			// set the layout params
			myListView.setLayoutParams(params);
		}
	}

	/**
	 * Maps the chosen name back to a category id by comparing names; the uncategorized label, or a
	 * name that matches no category, gives -1.
	 */
	private class CategorySelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			String selectedCategoryName = mCategoriesValue.get(pos);
			int targetCategory = -1;
			HashMap<Integer, SituationCategory> categories = mInfo.getSituationCategories();
			for (Integer key : categories.keySet()) {
				SituationCategory sc = categories.get(key);
				if (sc != null) {
					if (selectedCategoryName.equals(sc.mName)) {
						targetCategory = key;
						break;
					}
				}
			}
			// Immutable categories (mMutable 0) show a toast naming the category unless this
			// selection follows a create request, which only clears the flag.
			if (targetCategory != -1) {
				SituationCategory sc = categories.get(targetCategory);
				if (sc != null) {
					// immutable category
					if (sc.mMutable == 0) {
						if (mNewCategoryClicked) {
							mNewCategoryClicked = false;
						} else {
							Toast.makeText(
									mContext,
									mContext.getResources().getString(R.string.situation_category_immutable,
											selectedCategoryName), TOAST_DURATION).show();
						}

					}
				}
			}

			// The last entry is the create-category entry, so it never changes the situation's
			// category.
			if (mSituation != null) {
				if (pos != mCategoriesValue.size() - 1) {
					mSituation.mType = targetCategory;
				}
			}
			if (pos == mCategoriesValue.size() - 1) {
				// create
				mNewCategoryClicked = true;
				// Redrawing the spinner moves the selection away from the create entry so choosing
				// it again fires a new selection.
				updateCategorySpinner();
				// The shared dialog view may still sit in the previous dialog's layout, and a view
				// can only have one parent, so it is detached first.
				if (mNewCategoryDialogView.getParent() != null) {
					((ViewGroup) mNewCategoryDialogView.getParent()).removeView(mNewCategoryDialogView);
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
				dialog.setTitle(R.string.create_category);
				dialog.setView(mNewCategoryDialogView);

				dialog.setPositiveButton("Create", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String categoryName = mNewCategoryEditText.getText().toString();
						// Empty or blank names and the uncategorized label are refused with a
						// toast; anything else is sent to the service as a new category.
						if (categoryName.trim().isEmpty()) {
							Toast.makeText(mContext, R.string.category_name_cant_empty, Toast.LENGTH_LONG).show();
						} else if (categoryName.trim().equals(mUncategorized)) {
							Toast.makeText(mContext, R.string.category_name_conflict, Toast.LENGTH_LONG).show();
						} else {
							SituationCategory sc = Utils.newSituationCategory();
							sc.mName = new String(categoryName);
							setSituationCategory(sc);
						}
					}
				});
				dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				// Kept so dismissDialogs can close it when the activity stops.
				mDialogNewCategory = dialog.show();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
