/*
 * Binds the views of the setup screen layout to typed fields, so callers reach them without
 * repeated lookups. A caller either inflates the layout through one of the inflate overloads,
 * which pass the new root to bind, or calls bind on a view that is already inflated. bind looks up
 * each required child by id and builds the binding only when all eleven are found. Otherwise it
 * throws, naming the first id it could not find. The root and every field are set once in the
 * constructor and never reassigned.
 */
package com.solvenor.digitalsignageplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solvenor.digitalsignageplayer.R;

public final class ActivitySetupBinding implements ViewBinding {
    /**
     * Returned by getRoot; bind casts the inflated root to ConstraintLayout, so the layout's top
     * element must be one.
     */
    private final ConstraintLayout rootView;

    /**
     * Each public field holds the descendant of the root found under the R.id of the same name;
     * none is null once the constructor has run.
     */
    public final MaterialButton btnConnect;
    public final ConstraintLayout centerContainer;
    public final TextInputLayout cmsKeyLayout;
    public final TextInputLayout cmsUrlLayout;
    public final TextView descriptionText;
    public final TextInputLayout displayNameLayout;
    public final TextInputEditText etCmsKey;
    public final TextInputEditText etCmsUrl;
    public final TextInputEditText etDisplayName;
    public final ImageView logoImage;
    public final TextView titleText;

    /**
     * Private, and called only from bind after every argument has been checked against null.
     */
    private ActivitySetupBinding(ConstraintLayout rootView,
            MaterialButton btnConnect,
            ConstraintLayout centerContainer,
            TextInputLayout cmsKeyLayout,
            TextInputLayout cmsUrlLayout,
            TextView descriptionText,
            TextInputLayout displayNameLayout,
            TextInputEditText etCmsKey,
            TextInputEditText etCmsUrl,
            TextInputEditText etDisplayName,
            ImageView logoImage,
            TextView titleText) {
        this.rootView = rootView;
        this.btnConnect = btnConnect;
        this.centerContainer = centerContainer;
        this.cmsKeyLayout = cmsKeyLayout;
        this.cmsUrlLayout = cmsUrlLayout;
        this.descriptionText = descriptionText;
        this.displayNameLayout = displayNameLayout;
        this.etCmsKey = etCmsKey;
        this.etCmsUrl = etCmsUrl;
        this.etDisplayName = etDisplayName;
        this.logoImage = logoImage;
        this.titleText = titleText;
    }

    /**
     * Narrows the ViewBinding return type, so callers get the ConstraintLayout without a cast.
     */
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the inflated root takes no layout params from a parent and is attached
     * nowhere; the caller attaches it, for example through setContentView.
     */
    public static ActivitySetupBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivitySetupBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attach set to false, so LayoutInflater returns the layout root
        // itself rather than the parent, which bind needs. A non-null parent still supplies layout
        // params.
        View root = inflater.inflate(R.layout.activity_setup, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws a
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks the required views in a fixed order through nested null tests. It returns from the
     * innermost block only when every lookup succeeds; any miss falls through to the throw at the
     * end.
     */
    public static ActivitySetupBinding bind(View rootView) {
        // id is reassigned before each lookup, so after a failed lookup it still holds that view's
        // id. For example, if etCmsUrl is absent, id equals R.id.etCmsUrl when control reaches the
        // throw.
        int id = R.id.btnConnect;
        MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
        if (btnConnect != null) {
            id = R.id.centerContainer;
            ConstraintLayout centerContainer = ViewBindings.findChildViewById(rootView, id);
            if (centerContainer != null) {
                id = R.id.cmsKeyLayout;
                TextInputLayout cmsKeyLayout = ViewBindings.findChildViewById(rootView, id);
                if (cmsKeyLayout != null) {
                    id = R.id.cmsUrlLayout;
                    TextInputLayout cmsUrlLayout = ViewBindings.findChildViewById(rootView, id);
                    if (cmsUrlLayout != null) {
                        id = R.id.descriptionText;
                        TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
                        if (descriptionText != null) {
                            id = R.id.displayNameLayout;
                            TextInputLayout displayNameLayout = ViewBindings.findChildViewById(rootView, id);
                            if (displayNameLayout != null) {
                                id = R.id.etCmsKey;
                                TextInputEditText etCmsKey = ViewBindings.findChildViewById(rootView, id);
                                if (etCmsKey != null) {
                                    id = R.id.etCmsUrl;
                                    TextInputEditText etCmsUrl = ViewBindings.findChildViewById(rootView, id);
                                    if (etCmsUrl != null) {
                                        id = R.id.etDisplayName;
                                        TextInputEditText etDisplayName = ViewBindings.findChildViewById(rootView, id);
                                        if (etDisplayName != null) {
                                            id = R.id.logoImage;
                                            ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
                                            if (logoImage != null) {
                                                id = R.id.titleText;
                                                TextView titleText = ViewBindings.findChildViewById(rootView, id);
                                                if (titleText != null) {
                                                    // The cast fails with a ClassCastException if the
                                                    // root passed to bind is not a ConstraintLayout.
                                                    return new ActivitySetupBinding((ConstraintLayout) rootView,
                                                            btnConnect,
                                                            centerContainer,
                                                            cmsKeyLayout,
                                                            cmsUrlLayout,
                                                            descriptionText,
                                                            displayNameLayout,
                                                            etCmsKey,
                                                            etCmsUrl,
                                                            etDisplayName,
                                                            logoImage,
                                                            titleText);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Turns the numeric id into its full resource name, so the exception message names the
        // missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
