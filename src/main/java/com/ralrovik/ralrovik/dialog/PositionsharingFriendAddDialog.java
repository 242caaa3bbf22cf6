/*
 * Shows a full-window dialog for entering a friend's ID and name. Accept creates a
 * PositionsharingFriend from both fields and closes; the other button only dismisses. If the
 * layout or its action bar cannot be found, a warning is logged and no buttons are added.
 */
package com.ralrovik.ralrovik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralrovik.ralrovik.config.RalroVikConfigKeys;
import com.ralrovik.ralrovik.modules.ModuleHelper;
import com.ralrovik.ralrovik.positionsharing.PositionsharingFriend;
import com.ralrovik.ralrovik_lib.R;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.widget.AtorImageButton;

/**
 * dialog to add a friend
 */
public class PositionsharingFriendAddDialog extends Dialog implements RalroVikConfigKeys
{
    /**
     * name of the class for logging
     */
    private static final String CLASS_NAME = PositionsharingFriendAddDialog.class.getName();

    View view = null;
    LinearLayout actionMenuBar = null;
    EditText editId = null;
    EditText editName = null;

    public PositionsharingFriendAddDialog(Context context)
    {
        super(context);

        setTitle(getContext().getText(R.string.DISP_POSITION_SHARING_ADD_FRIEND));

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        view = getLayoutInflater().inflate(R.layout.positionsharing_friends_add, null);

        // Without a view, no fields or buttons exist and the dialog shows only its title.
        if (view != null)
        {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            addContentView(view, layoutParams);

            editId = view.findViewById(R.id.positionsharing_add_id);
            editName = view.findViewById(R.id.positionsharing_add_name);

            actionMenuBar = view.findViewById(R.id.actionMenuBar);

            // Both buttons depend on the action bar; without it the dialog cannot add a friend.
            if (actionMenuBar != null)
            {
                Logger.debug(CLASS_NAME, "PositionsharingFriendAddDialog", "actionMenuBar found");

                AtorImageButton b_yes = ModuleHelper.getActionButton(getContext(), "b_yes96");
                b_yes.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Any error while creating the friend is logged, and the dialog stays open
                        // so the input can be changed.
                        try
                        {
                            String id = null;
                            String name = null;

                            if (editId != null)
                            {
                                id = editId.getText().toString();
                            }

                            if (editName != null)
                            {
                                name = editName.getText().toString();
                            }

                            // getText().toString() yields "" for an empty field, so this check
                            // fails only when the ID field is missing from the layout.
                            if (id != null)
                            {
                                // The created object is not kept here; third argument is true.
                                new PositionsharingFriend(id, name, true);

                                // Dismiss runs only after construction returns without throwing.
                                dismiss();
                            }
                        }
                        catch (Throwable e)
                        {
                            Logger.warn(CLASS_NAME, "PositionsharingFriendAddDialog", e);
                        }
                    }
                });
                actionMenuBar.addView(b_yes);

                AtorImageButton b_no = ModuleHelper.getActionButton(getContext(), "b_no96");
                b_no.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dismiss();
                    }
                });

                actionMenuBar.addView(b_no);
            }
            else
            {
                Logger.warn(CLASS_NAME, "PositionsharingFriendAddDialog", "actionMenuBar not found");
            }
        }
        else
        {
            Logger.warn(CLASS_NAME, "PositionsharingFriendAddDialog", "view not found");

        }


    }


}
