/*
 * Activity for creating or editing one stored entry: name, login, password, category and up to
 * eight description lines. onCreate reads the "edit" extra. It either fills the fields from
 * data.item or starts blank with a default category, then fills the category spinner, and every
 * button reports to the shared onClick dispatcher. clickDone joins the visible description fields
 * with newlines and either builds a new Item for Logic.addItem or changes the existing one in
 * place and calls Logic.editItem. A password generator panel is toggled by clickGenerator, and its
 * open state in is_generator_showed is shared with the back key, the cover views and the generator
 * settings dialogs. Generator and layout preferences live in LogicSettings, and the configure
 * methods reapply them to the views after each change.
 */
package com.veltaza.passbook.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.veltaza.passbook.CryptoAesMaster;
import com.veltaza.passbook.Logic;
import com.veltaza.passbook.LogicSettings;
import com.veltaza.passbook.R;
import com.veltaza.passbook.Util;
import com.veltaza.passbook.data;
import com.veltaza.passbook.objects.Category;
import com.veltaza.passbook.objects.Item;

import java.util.ArrayList;
import java.util.Date;

public class EditItemPro extends BaseActivity implements View.OnClickListener {

    /**
     * True only when the starting intent carried "edit" set to true. It decides where item comes
     * from, whether clickDone adds or updates, and whether the delete option and button can
     * appear.
     */
    boolean flagEdit = false;
    /**
     * Flipped only by clickGenerator. The length, symbols and generate-now handlers return early
     * while it is false, so they do nothing when the panel is hidden.
     */
    boolean is_generator_showed = false;
    /**
     * Null in add mode until clickDone builds a new Item. In edit mode it is the same object as
     * data.item, and clickDone writes to it in place.
     */
    Item item;
    /**
     * The category currently chosen in the spinner. It is compared by reference, both to find the
     * initial spinner position and to detect a category change in clickDone.
     */
    Category category;
    Spinner sp_category;
    EditText edit_name, edit_login, edit_password;
    ImageButton b_copy_name, b_copy_login, b_copy_password;
    Button b_done, b_revert, b_generate_password_now, b_generator_settings_symbols, b_generator_settings_length;
    ImageButton b_menu, b_delete;
    RelativeLayout rl_main, rl_login, rl_password_buttons, rl_generator, rl_description;
    ImageButton b_generator, b_showhide;
    View v_cover_password_generator_top, v_cover_password_generator_bottom;
    TextView tv_generator_lowercase, tv_generator_uppercase, tv_generator_numbers, tv_generator_special;
    Button b_add_description, b_remove_description_2, b_remove_description_3, b_remove_description_4,
            b_remove_description_5, b_remove_description_6, b_remove_description_7, b_remove_description_8;
    EditText edit_description, edit_description_2, edit_description_3, edit_description_4,
            edit_description_5, edit_description_6, edit_description_7, edit_description_8;
    /**
     * Index i here pairs with index i in butDescrArray. Index 0 is the first description field,
     * which always shows, together with the add button; indexes 1 to 7 are extra fields with their
     * remove buttons. Visible fields are kept as an unbroken run from index 0, and the counting,
     * adding, removing and joining code all rely on that.
     */
    ArrayList<EditText> editDescrArray;
    ArrayList<Button> butDescrArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        finishIfScreenSleep = true;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_item_pro);

        // Stretches the window to full size and keeps a touch outside the window from finishing
        // the activity.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setFinishOnTouchOutside(false);

        rl_main = (RelativeLayout) findViewById(R.id.rl_edit_item_main);
        rl_login = (RelativeLayout) findViewById(R.id.rl_edit_item_login);
        rl_password_buttons = (RelativeLayout) findViewById(R.id.rl_edit_item_password_buttons);
        rl_generator = (RelativeLayout) findViewById(R.id.rl_edit_item_generator);
        rl_description = (RelativeLayout) findViewById(R.id.rl_edit_item_description);

        v_cover_password_generator_top = findViewById(R.id.v_cover_password_generator_top);
        v_cover_password_generator_bottom = findViewById(R.id.v_cover_password_generator_bottom);

        b_done = (Button) findViewById(R.id.button_edit_item_done);
        b_done.setOnClickListener(this);
        b_revert = (Button) findViewById(R.id.button_edit_item_revert);
        b_revert.setOnClickListener(this);
        b_menu = (ImageButton) findViewById(R.id.button_edit_item_menu);
        b_menu.setOnClickListener(this);
        b_delete = (ImageButton) findViewById(R.id.button_edit_item_delete);
        b_delete.setOnClickListener(this);
        v_cover_password_generator_top.setOnClickListener(this);
        v_cover_password_generator_bottom.setOnClickListener(this);
        sp_category = (Spinner) findViewById(R.id.spinner_edit_item_select_category);
        tv_generator_lowercase = (TextView) findViewById(R.id.tv_generator_lowercase);
        tv_generator_uppercase = (TextView) findViewById(R.id.tv_generator_uppercase);
        tv_generator_numbers = (TextView) findViewById(R.id.tv_generator_numbers);
        tv_generator_special = (TextView) findViewById(R.id.tv_generator_special);
        edit_name = (EditText) findViewById(R.id.edit_edit_item_name);
        edit_login = (EditText) findViewById(R.id.edit_edit_item_login);
        edit_password = (EditText) findViewById(R.id.edit_edit_item_password);
        b_copy_name = (ImageButton) findViewById(R.id.button_copy_name);
        b_copy_login = (ImageButton) findViewById(R.id.button_copy_login);
        b_copy_password = (ImageButton) findViewById(R.id.button_copy_password);
        b_generator = (ImageButton) findViewById(R.id.button_generate_password);
        b_showhide = (ImageButton) findViewById(R.id.button_password_hide);
        b_generate_password_now = (Button) findViewById(R.id.button_edit_item_generate_now);
        b_generator_settings_symbols = (Button) findViewById(R.id.button_generator_symbols);
        b_generator_settings_length = (Button) findViewById(R.id.button_generator_length);
        b_copy_name.setOnClickListener(this);
        b_copy_login.setOnClickListener(this);
        b_copy_password.setOnClickListener(this);
        b_generator.setOnClickListener(this);
        b_showhide.setOnClickListener(this);
        b_generate_password_now.setOnClickListener(this);
        b_generator_settings_symbols.setOnClickListener(this);
        b_generator_settings_length.setOnClickListener(this);

        b_add_description = (Button) findViewById(R.id.button_edit_item_add_description);
        b_remove_description_2 = (Button) findViewById(R.id.button_edit_item_remove_description_2);
        b_remove_description_3 = (Button) findViewById(R.id.button_edit_item_remove_description_3);
        b_remove_description_4 = (Button) findViewById(R.id.button_edit_item_remove_description_4);
        b_remove_description_5 = (Button) findViewById(R.id.button_edit_item_remove_description_5);
        b_remove_description_6 = (Button) findViewById(R.id.button_edit_item_remove_description_6);
        b_remove_description_7 = (Button) findViewById(R.id.button_edit_item_remove_description_7);
        b_remove_description_8 = (Button) findViewById(R.id.button_edit_item_remove_description_8);
        edit_description = (EditText) findViewById(R.id.edit_edit_item_description);
        edit_description_2 = (EditText) findViewById(R.id.edit_edit_item_description_2);
        edit_description_3 = (EditText) findViewById(R.id.edit_edit_item_description_3);
        edit_description_4 = (EditText) findViewById(R.id.edit_edit_item_description_4);
        edit_description_5 = (EditText) findViewById(R.id.edit_edit_item_description_5);
        edit_description_6 = (EditText) findViewById(R.id.edit_edit_item_description_6);
        edit_description_7 = (EditText) findViewById(R.id.edit_edit_item_description_7);
        edit_description_8 = (EditText) findViewById(R.id.edit_edit_item_description_8);
        editDescrArray = new ArrayList<>();
        editDescrArray.add(edit_description);
        editDescrArray.add(edit_description_2);
        editDescrArray.add(edit_description_3);
        editDescrArray.add(edit_description_4);
        editDescrArray.add(edit_description_5);
        editDescrArray.add(edit_description_6);
        editDescrArray.add(edit_description_7);
        editDescrArray.add(edit_description_8);
        butDescrArray = new ArrayList<>();
        butDescrArray.add(b_add_description);
        butDescrArray.add(b_remove_description_2);
        butDescrArray.add(b_remove_description_3);
        butDescrArray.add(b_remove_description_4);
        butDescrArray.add(b_remove_description_5);
        butDescrArray.add(b_remove_description_6);
        butDescrArray.add(b_remove_description_7);
        butDescrArray.add(b_remove_description_8);
        for (Button b : butDescrArray) {
            b.setOnClickListener(this);
        }

        // Sets the start state to match is_generator_showed being false: the generator panel is
        // transparent and the description block has no top margin. clickGenerator later moves that
        // margin between 0 and 190dp.
        rl_generator.setAlpha(0);
        RelativeLayout.LayoutParams params_generator = (RelativeLayout.LayoutParams) rl_description.getLayoutParams();
        params_generator.topMargin = 0;
        rl_description.setLayoutParams(params_generator);

        // getExtras() returns null when the intent has no extras, which makes getBoolean throw.
        // The catch turns that case into add mode.
        try {
            flagEdit = getIntent().getExtras().getBoolean("edit");
        } catch (Exception e) {
            flagEdit = false;
        }

        if (flagEdit) {
            rl_main.setFocusableInTouchMode(true);
        }

        if (flagEdit) {
            item = data.item;
            edit_name.setText(item.name);
            edit_login.setText(item.login);
            edit_password.setText(CryptoAesMaster.decrypt(this, item.password, data.profile.password));
            // The description is stored as one newline-joined string. For "a\n \nc", split gives
            // three parts: the first loop makes two addDescription calls to show fields 2 and 3,
            // and the second loop writes "a", "" (after trim) and "c". Lines past the eighth are
            // dropped by the Math.min bound. Java's split also drops trailing empty strings.
            String[] descrArray = item.description.split("\n");

            for (int i = 1; i < Math.min(editDescrArray.size(), descrArray.length); i++) {
                addDescription();
            }
            for (int i = 0; i < Math.min(editDescrArray.size(), descrArray.length); i++) {
                setTextIntoEditText(descrArray[i], editDescrArray.get(i));
            }

            category = item.category;
        } else {
            item = null;
            // In add mode the category comes from data.category, or from data.categoryForAdding
            // when that is null.
            category = data.category;
            if (category == null) {
                category = data.categoryForAdding;
            }
        }

        // The spinner rows are built from a copy in the same order as data.categories, because the
        // listener maps a position straight back through data.categories.get(position). If no
        // category matches by reference, selectionPos stays at 0.
        ArrayList<Category> categories = new ArrayList<>(data.categories);
        int selectionPos = 0;
        String[] arr = new String[categories.size()];
        for (int i = 0; i < categories.size(); i++) {
            Category c = categories.get(i);
            arr[i] = c.name;
            if (c == category)
                selectionPos = i;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_category.setAdapter(adapter);

        sp_category.setSelection(selectionPos);
        sp_category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
                category = data.categories.get(position);
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Applies the saved preferences once the fields hold their text. configureCustomControls
        // must run after edit_login is filled, since a non-empty login keeps the login row
        // visible.
        configureShowHidePassword(false);
        configurePasswordGenerator();
        configureCustomControls();
    }

    @Override
    public void onUserLeaveHint() {
        // Called when the user sends the activity to the background by their own action. It
        // decrements a static counter shared through Util.
        Util.LIST_DATA_FINISH_INDICATOR--;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Dispatches by comparing the view reference with each stored button. Both cover views route
     * to clickGenerator, so a tap above or below the open generator panel closes it.
     */
    @Override
    public void onClick(View v) {
        if (v == b_revert) {
            clickRevert();
        } else if (v == b_done) {
            clickDone();
        } else if (v == b_generator_settings_length) {
            clickGeneratorLength();
        } else if (v == b_generator_settings_symbols) {
            clickGeneratorSymbols();
        } else if (v == b_generator) {
            clickGenerator();
        } else if (v == b_menu) {
            clickMenu();
        } else if (v == b_generate_password_now) {
            clickGeneratePasswordNow();
        } else if (v == b_showhide) {
            clickShowHidePassword();
        } else if (v == b_copy_name) {
            clickCopyName();
        } else if (v == b_copy_login) {
            clickCopyLogin();
        } else if (v == b_copy_password) {
            clickCopyPassword();
        } else if (v == b_add_description) {
            addDescription();
        } else if (v == b_remove_description_2) {
            removeDescription2();
        } else if (v == b_remove_description_3) {
            removeDescription3();
        } else if (v == b_remove_description_4) {
            removeDescription4();
        } else if (v == b_remove_description_5) {
            removeDescription5();
        } else if (v == b_remove_description_6) {
            removeDescription6();
        } else if (v == b_remove_description_7) {
            removeDescription7();
        } else if (v == b_remove_description_8) {
            removeDescription8();
        } else if (v == b_delete) {
            clickDelete();
        } else if (v == v_cover_password_generator_top || v == v_cover_password_generator_bottom) {
            clickGenerator();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the generator panel is open, Back closes the panel and returns true to consume the
        // key instead of leaving the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && is_generator_showed) {
            clickGenerator();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaves with RESULT_CANCELED and writes nothing, so every change in the fields is discarded.
     */
    private void clickRevert() {
        closeKeyboard();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void clickDone() {
        // An empty name blocks saving. The name field plays the shake animation and the method
        // returns before anything is stored or the keyboard is closed.
        if (edit_name.getText().length() == 0) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.snake);
            edit_name.startAnimation(shake);
            return;
        }
        closeKeyboard();

        String description;
        // A hidden second field means only the first is in use, so its text is stored as-is, even
        // if empty. Otherwise each visible field is appended after a newline, and an empty one
        // becomes " " so the line count survives. Fields "x", "", "z" give "x\n \nz". The loop
        // stops at the first hidden field, relying on the unbroken visible run.
        if (edit_description_2.getVisibility() == View.VISIBLE) {
            description = notEmptyDescription(edit_description);
            for (int i = 1; i < editDescrArray.size(); i++) {
                EditText et = editDescrArray.get(i);
                if (et.getVisibility() == View.VISIBLE) {
                    description += "\n" + notEmptyDescription(et);
                } else {
                    break;
                }
            }
        } else {
            description = edit_description.getText().toString();
        }

        if (!flagEdit) { // add item
            Date d = new Date();
            // Builds the new entry with id 0, the password passed through CryptoAesMaster.encrypt
            // with data.profile.password, the category's syncId, the current date string and
            // millisecond time, and an id from Util.generateUUID.
            item = new Item(0, edit_name.getText().toString(), edit_login.getText()
                    .toString(), description,
                    CryptoAesMaster.encrypt(this, edit_password.getText().toString(), data.profile.password), category.syncId, d.toString(), Util.generateUUID(), new Date().getTime(), false, category, this);
            Logic.addItem(this, item);

        } else { // edit item
            // The category change is checked before the fields are overwritten, because
            // item.category still points to the old category here. The item leaves the old
            // category's list and is added to the new one.
            if (item.category != category) {
                item.category.items.remove(item);
                category.addItem(item, this);
            }

            item.name = edit_name.getText().toString();
            item.login = edit_login.getText().toString();
            item.password = CryptoAesMaster.encrypt(this, edit_password.getText().toString(), data.profile.password);
            item.description = description;
            item.category = category;
            item.syncIdCat = category.syncId;
            item.date = new Date().toString();
            // Keeps modifyDate strictly increasing even if the clock is behind the stored value.
            // With a stored 1000 and a current time of 900, the result is 1001.
            item.modifyDate = Math.max(new Date().getTime(), item.modifyDate + 1);

            // The category's afterEditItem runs on the updated item before Logic.editItem receives
            // it.
            category.afterEditItem(item, this);

            Logic.editItem(this, item);

        }
        setResult(RESULT_OK);
        finish();
    }

    private void clickGeneratorLength() {
        if (!is_generator_showed) return;

        // Offers 17 lengths. Row i stands for MinLength + i, so the checked row is the stored
        // length minus MinLength, and a choice is stored as its row plus MinLength.
        String[] arr = new String[17];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = Integer.valueOf(i + LogicSettings.PasswordGenerator_MinLength).toString();
        }
        AlertDialog.Builder adb = new AlertDialog.Builder(this)
                .setTitle(R.string.tv_settings_generator_1)
                .setSingleChoiceItems(arr, LogicSettings.getGenerator1(this) - LogicSettings.PasswordGenerator_MinLength, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        LogicSettings.setGenerator1(EditItemPro.this, item + LogicSettings.PasswordGenerator_MinLength);
                        // Refreshes the length button's label right after the new length is
                        // stored, then closes the dialog.
                        configurePasswordGenerator();
                        dialog.dismiss();
                    }
                });
        AlertDialog ad = adb.create();
        ad.show();
    }

    private void clickGeneratorSymbols() {
        if (!is_generator_showed) return;

        boolean[] checked = new boolean[4];
        String[] arr = new String[]{
                getString(R.string.tv_settings_generator_2),
                getString(R.string.tv_settings_generator_3),
                getString(R.string.tv_settings_generator_4),
                getString(R.string.tv_settings_generator_5)
        };
        checked[0] = LogicSettings.getGenerator2(this);
        checked[1] = LogicSettings.getGenerator3(this);
        checked[2] = LogicSettings.getGenerator4(this);
        checked[3] = LogicSettings.getGenerator5(this);
        // Each checkbox writes its preference as soon as it is toggled. Rows 0 to 3 map to
        // generator settings 2 to 5. The label colours are only refreshed when the dialog is
        // cancelled; it has no buttons, so cancelling is how it closes.
        AlertDialog.Builder adb = new AlertDialog.Builder(this)
                .setTitle(R.string.tv_settings_generator_subtitle)
                .setMultiChoiceItems(arr, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        switch (which) {
                            case 0:
                                LogicSettings.setGenerator2(EditItemPro.this, isChecked);
                                break;
                            case 1:
                                LogicSettings.setGenerator3(EditItemPro.this, isChecked);
                                break;
                            case 2:
                                LogicSettings.setGenerator4(EditItemPro.this, isChecked);
                                break;
                            case 3:
                                LogicSettings.setGenerator5(EditItemPro.this, isChecked);
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        configurePasswordGenerator();
                    }
                });
        AlertDialog ad = adb.create();
        ad.show();
    }

    private void clickGenerator() {
        // The flag is flipped before the animation is built, so applyTransformation reads the new
        // state.
        is_generator_showed = !is_generator_showed;

        final float density = getResources().getDisplayMetrics().density;

        Animation anim_generator = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Every frame writes the target margin directly, 190dp when shown and 0 when
                // hidden, whatever interpolatedTime is. The margin is scaled by screen density.
                RelativeLayout.LayoutParams paramsM = (RelativeLayout.LayoutParams) rl_description
                        .getLayoutParams();
                if (is_generator_showed == true)
                    paramsM.topMargin = (int) (190 * density);
                else
                    paramsM.topMargin = (int) (0 * density);
                rl_description.setLayoutParams(paramsM);
            }
        };
        anim_generator.setDuration(400);
        rl_description.startAnimation(anim_generator);

        Animation anim_alpha;

        if (is_generator_showed) {
            anim_alpha = new AlphaAnimation(0.0f, 1.0f);
            anim_alpha.setStartOffset(0);
            rl_generator.setAlpha(1);

            ViewGroup.LayoutParams paramsCoverTop = v_cover_password_generator_top.getLayoutParams();

            // The top cover spans the rows above the generator: 162dp with the login row and 108dp
            // without it, one 54dp row less.
            if (rl_login.getVisibility() == View.VISIBLE) {
                paramsCoverTop.height = (int) (162 * density);
            } else {
                paramsCoverTop.height = (int) (108 * density);
            }
            v_cover_password_generator_top.setLayoutParams(paramsCoverTop);
            v_cover_password_generator_top.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams paramsCoverBot = v_cover_password_generator_bottom.getLayoutParams();
            // The bottom cover spans the add row plus each visible description. With three visible
            // it is (52 + 54 * 3) = 214dp, times density.
            paramsCoverBot.height = (int) ((52 + 54 * visibleDescriptionsCount()) * density);
            v_cover_password_generator_bottom.setLayoutParams(paramsCoverBot);
            v_cover_password_generator_bottom.setVisibility(View.VISIBLE);
        } else {
            anim_alpha = new AlphaAnimation(1.0f, 0.0f);
            anim_alpha.setStartOffset(0);
            rl_generator.setAlpha(0);

            // On hide, both covers stop taking taps, and the bottom one also gets zero height.
            v_cover_password_generator_top.setVisibility(View.INVISIBLE);
            v_cover_password_generator_bottom.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams paramsCoverBot = v_cover_password_generator_bottom.getLayoutParams();
            paramsCoverBot.height = 0;
            v_cover_password_generator_bottom.setLayoutParams(paramsCoverBot);
        }

        anim_alpha.setDuration(300);
        // setFillAfter keeps the end alpha after the fade. The setAlpha calls above set the
        // panel's own alpha to the same end value.
        anim_alpha.setFillAfter(true);
        rl_generator.startAnimation(anim_alpha);

        // The Context.getColorStateList(int) overload needs API 23. On older versions the
        // generator button keeps its tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (is_generator_showed)
                ViewCompat.setBackgroundTintList(b_generator, getColorStateList(R.color.button_selected_background_tint));
            else
                ViewCompat.setBackgroundTintList(b_generator, getColorStateList(R.color.button_background_tint));
        }
    }

    private void clickMenu() {
        final ArrayList<Integer> menu_array = new ArrayList<>();
        menu_array.clear();

        // The login checkbox is offered only while the login field is empty, because
        // configureCustomControls shows a non-empty login row regardless. The delete option is
        // offered only in edit mode.
        if (edit_login.getText().length() == 0) {
            menu_array.add(1);
        }
        menu_array.add(2);
        menu_array.add(3);
        if (flagEdit) menu_array.add(4);

        // The dialog's row index maps to an option id through menu_array. In edit mode with a
        // login filled in, menu_array is [2, 3, 4], so row 0 toggles the generator setting.
        String[] arr = new String[menu_array.size()];
        boolean[] checked = new boolean[menu_array.size()];

        for (int i = 0; i < menu_array.size(); i++) {
            switch (menu_array.get(i)) {
                case 1:
                    arr[i] = getString(R.string.menu_login_field);
                    checked[i] = LogicSettings.uiCustomization_editItem_Login(this);
                    break;
                case 2:
                    arr[i] = getString(R.string.tv_settings_generator_subtitle);
                    checked[i] = LogicSettings.uiCustomization_editItem_PasswordGenerator(this);
                    break;
                case 3:
                    arr[i] = getString(R.string.menu_hide_password_option);
                    checked[i] = LogicSettings.uiCustomization_editItem_ShowHidePassword(this);
                    break;
                case 4:
                    arr[i] = getString(R.string.menu_delete_button);
                    checked[i] = LogicSettings.uiCustomization_editItem_Delete(this);
                    break;
            }
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(this)
                .setTitle(R.string.title_ui_customization)
                .setMultiChoiceItems(arr, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Each toggle writes its preference at once. The views are rebuilt only in
                        // onCancel, when the dialog is dismissed.
                        int p = menu_array.get(which);
                        switch (p) {
                            case 1:
                                LogicSettings.setUICustomization_editItem_Login(EditItemPro.this, isChecked);
                                break;
                            case 2:
                                LogicSettings.setUICustomization_editItem_PasswordGenerator(EditItemPro.this, isChecked);
                                break;
                            case 3:
                                LogicSettings.setUICustomization_editItem_ShowHidePassword(EditItemPro.this, isChecked);
                                break;
                            case 4:
                                LogicSettings.setUICustomization_editItem_Delete(EditItemPro.this, isChecked);
                                break;
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        configureCustomControls();
                        configureShowHidePassword(false);
                    }
                });
        AlertDialog ad = adb.create();
        ad.show();

    }

    private void clickGeneratePasswordNow() {
        if (!is_generator_showed) return;

        // Generates the password first, then disables the button so a second run can't overlap. It
        // clears the field and shows the text in plain form for the effect without saving that
        // choice.
        edit_password.setText("");

        final String password_generated = Logic.generateNewPassword(this);

        b_generate_password_now.setEnabled(false);
        edit_password.setText("");
        configureShowHidePassword(true);

        final int time_spl = 500; // ms - effect time

        // Ticks every 500 / length ms, using integer division. For a 16-character password that is
        // every 31 ms, and with 250 ms left a tick shows the first 16 * 0.5 = 8 characters.
        new CountDownTimer(time_spl, time_spl / password_generated.length()) {
            public void onTick(long millisUntilFinished) {
                int i_s = (int) (password_generated.length()
                        * ((time_spl - millisUntilFinished) / (float) time_spl));
                // Clamps the prefix length to 0..length so substring gets a valid end index at the
                // first and last ticks.
                i_s = Math.max(i_s, 0);
                i_s = Math.min(i_s, password_generated.length());
                String part = password_generated.substring(0, i_s);
                edit_password.setText(part);
            }

            // Shows the full password, turns the button back on and restores the saved show/hide
            // state.
            public void onFinish() {
                edit_password.setText(password_generated);
                b_generate_password_now.setEnabled(true);
                configureShowHidePassword(false);
            }
        }.start();

    }

    private void clickShowHidePassword() {
        // Flips the saved show-password preference, then reapplies the input type and icon from
        // it.
        data.setShowPassword(this, !data.showPassword(this));
        configureShowHidePassword(false);
    }

    private void clickCopyName() {
        // Each copy handler passes the field's hint string as the clipboard label, then shows a
        // short toast.
        Util.copyText(this, getString(R.string.hint_name), edit_name.getText().toString());
        Toast.makeText(this, R.string.dialog_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    private void clickCopyLogin() {
        Util.copyText(this, getString(R.string.hint_login), edit_login.getText().toString());
        Toast.makeText(this, R.string.dialog_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    private void clickCopyPassword() {
        Util.copyText(this, getString(R.string.hint_password), edit_password.getText().toString());
        Toast.makeText(this, R.string.dialog_copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for confirmation, with the current name text as the dialog title. Yes deletes item
     * through Logic.deleteItem and finishes with RESULT_OK; No only closes the dialog. The button
     * showing this dialog is visible only in edit mode, where item is data.item.
     */
    private void clickDelete() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(getString(R.string.dialog_delete_item));
        b.setTitle(edit_name.getText());
        b.setIcon(android.R.drawable.ic_delete);
        b.setPositiveButton(getString(R.string.button_yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logic.deleteItem(EditItemPro.this, item);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
        b.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        b.show();
    }

    private void closeKeyboard() {
        // Asks the input method to hide the keyboard once for each field's window token.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit_name.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edit_login.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edit_password.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edit_description.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edit_description_2.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edit_description_3.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edit_description_4.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edit_description_5.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edit_description_6.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edit_description_7.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edit_description_8.getWindowToken(), 0);
    }

    private String notEmptyDescription(EditText edit_text) {
        // Turns an empty field into " " so that a blank line keeps its place in the joined
        // description. setTextIntoEditText trims it back to empty when the entry is loaded.
        return ((edit_text.getText().length() > 0) ? edit_text.getText().toString() : " ");
    }

    private void configureShowHidePassword(boolean temporary_show_but_not_save_it) {
        // The password shows in plain text when the saved preference or the temporary flag is set.
        // The icon follows only the saved preference, so the generator's temporary reveal leaves
        // the icon as it was.
        if (data.showPassword(this) || temporary_show_but_not_save_it)
            edit_password.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_CLASS_TEXT);
        else
            edit_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                    | InputType.TYPE_CLASS_TEXT);

        if (data.showPassword(this))
            b_showhide.setImageResource(R.drawable.password_show);
        else
            b_showhide.setImageResource(R.drawable.password_hide);
    }

    private void configurePasswordGenerator() {
        // Black marks an enabled character group and gray a disabled one. The length button shows
        // the saved length.
        tv_generator_lowercase.setTextColor((LogicSettings.getGenerator2(this)) ? Color.BLACK : Color.GRAY);
        tv_generator_uppercase.setTextColor((LogicSettings.getGenerator3(this)) ? Color.BLACK : Color.GRAY);
        tv_generator_numbers.setTextColor((LogicSettings.getGenerator4(this)) ? Color.BLACK : Color.GRAY);
        tv_generator_special.setTextColor((LogicSettings.getGenerator5(this)) ? Color.BLACK : Color.GRAY);
        b_generator_settings_length.setText(Integer.toString(LogicSettings.getGenerator1(this)));
    }

    private void configureCustomControls() {
        // The login row shows when the customization setting is on or the field already has text,
        // so an existing login is never hidden.
        if (LogicSettings.uiCustomization_editItem_Login(this) || edit_login.getText().length() > 0)
            rl_login.setVisibility(View.VISIBLE);
        else
            rl_login.setVisibility(View.GONE);

        if (LogicSettings.uiCustomization_editItem_Delete(this) && flagEdit)
            b_delete.setVisibility(View.VISIBLE);
        else
            b_delete.setVisibility(View.GONE);

        if (LogicSettings.uiCustomization_editItem_ShowHidePassword(this))
            b_showhide.setVisibility(View.VISIBLE);
        else
            b_showhide.setVisibility(View.GONE);

        if (LogicSettings.uiCustomization_editItem_PasswordGenerator(this))
            b_generator.setVisibility(View.VISIBLE);
        else {
            // Hiding the generator button while the panel is open closes the panel through
            // clickGenerator, so no cover views stay in the way.
            b_generator.setVisibility(View.GONE);
            if (is_generator_showed)
                clickGenerator();
        }

        // The password button strip is 56dp plus 50dp for each visible optional button. With both
        // buttons it is 156dp, and with neither it is 56dp.
        int password_buttons_width = 56;
        if (b_showhide.getVisibility() == View.VISIBLE)
            password_buttons_width += 50;
        if (b_generator.getVisibility() == View.VISIBLE)
            password_buttons_width += 50;

        float density = getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams paramsButtons = (RelativeLayout.LayoutParams) rl_password_buttons.getLayoutParams();
        paramsButtons.width = (int) ((password_buttons_width) * density);
        rl_password_buttons.setLayoutParams(paramsButtons);
    }

    private void setTextIntoEditText(String txt, EditText et) {
        et.setText(txt.trim());
    }

    private void addDescription() {
        // The visible count is also the index of the first hidden field. The method shows that
        // field and its remove button, and returns if all eight already show.
        int visible = visibleDescriptionsCount();

        if (visible >= editDescrArray.size())
            return;

        editDescrArray.get(visible).setVisibility(View.VISIBLE);
        butDescrArray.get(visible).setVisibility(View.VISIBLE);

        // Once the eighth field appears, the add button goes INVISIBLE. It keeps its layout space,
        // unlike the GONE used elsewhere.
        if (visible == editDescrArray.size() - 1) {
            b_add_description.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shifts each later visible field's text up by one, then clears and hides the last visible
     * field and its button. With four visible, removing index 1 copies field 2 into 1 and field 3
     * into 2, stops because index 4 is hidden, then hides index 3. The add button always shows
     * again.
     */
    private void removeDescription(int index) {
        for (int i = index; i < editDescrArray.size() - 1; i++) {
            if (editDescrArray.get(i + 1).getVisibility() == View.VISIBLE)
                editDescrArray.get(i).setText(editDescrArray.get(i + 1).getText().toString());
            else
                break;
        }

        // Remove buttons exist only at indexes 1 to 7, and only on visible fields, so the count
        // here is at least 2 and visible - 1 is never the first field.
        int visible = visibleDescriptionsCount();

        editDescrArray.get(visible - 1).setText("");
        editDescrArray.get(visible - 1).setVisibility(View.GONE);
        butDescrArray.get(visible - 1).setVisibility(View.GONE);
        butDescrArray.get(0).setVisibility(View.VISIBLE);
    }

    /**
     * Each removeDescriptionN wrapper maps its button to that field's index in the lists, which is
     * N - 1.
     */
    private void removeDescription2() {
        removeDescription(1);
    }

    private void removeDescription3() {
        removeDescription(2);
    }

    private void removeDescription4() {
        removeDescription(3);
    }

    private void removeDescription5() {
        removeDescription(4);
    }

    private void removeDescription6() {
        removeDescription(5);
    }

    private void removeDescription7() {
        removeDescription(6);
    }

    private void removeDescription8() {
        removeDescription(7);
    }

    // 1..MAX -> visible descriptions count
    private int visibleDescriptionsCount() {
        // Starts at 1 because the first field always counts. The loop stops at the first field
        // that isn't visible, so a visible field after a gap would not be counted.
        int visible = 1;

        for (int i = 1; i < editDescrArray.size(); i++) {
            if (editDescrArray.get(i).getVisibility() != View.VISIBLE)
                break;
            visible++;
        }

        return visible;
    }

}
