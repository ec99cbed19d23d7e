/*
 * Exposes a chip to accessibility services as two virtual views: id 0 for the chip body and id 1
 * for its close icon. collectVirtualViews lists the ids that exist and virtualViewAt maps a touch
 * point to one of them. The two populate methods fill node info for the host and each id. The
 * remaining callbacks route clicks and focus back to the chip.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import com.google.android.material.chip.Chip;
import com.tvpluspro.kech.syba.R;

import java.util.ArrayList;

public final class ChipAccessibilityHelper extends TouchExplorationHelper {
	
    public final Chip chip;

    public ChipAccessibilityHelper(Chip chip, Chip host) {
        super(host);
        this.chip = chip;
    }

    @Override
    public final void collectVirtualViews(ArrayList arrayList) {
        // Id 0 is always present. Id 1 is added only when chip.e() holds, the drawable is non-null
        // with its close icon visible, and chip.i is set.
        arrayList.add(0);
        Chip chip = this.chip;
        if (chip.e()) {
            ChipStateDrawable chipDrawable = chip.f;
            if (chipDrawable != null && chipDrawable.closeIconVisible && chip.i != null) {
                arrayList.add(1);
            }
        }
    }

    @Override
    public final boolean performVirtualAction(int virtualViewId, int action, Bundle bundle) {
        boolean handled = false;
        // 16 is the click action
        if (action == 16) {
            // Id 0 returns whatever performClick reports. Id 1 returns true only if a listener in
            // chip.i ran, and any other id returns false.
            if (virtualViewId == 0) {
                return this.chip.performClick();
            }
            if (virtualViewId == 1) {
                chip.playSoundEffect(0);
                View.OnClickListener onClickListener = chip.i;
                if (onClickListener != null) {
                    onClickListener.onClick(chip);
                    handled = true;
                }
                // After the click, when chip.u is set, event 1 is sent for virtual view 1 through
                // chip.t, even if no listener ran.
                if (chip.u) {
                    chip.t.sendVirtualViewEvent(1, 1);
                }
            }
        }
        return handled;
    }

    @Override
    public final void populateHostNode(NodeInfoWrapper nodeInfoWrapper) {
        AccessibilityNodeInfo accessibilityNodeInfo = nodeInfoWrapper.info;
        ChipStateDrawable chipDrawable = this.chip.f;
        accessibilityNodeInfo.setCheckable(chipDrawable != null && chipDrawable.checkable);
        accessibilityNodeInfo.setClickable(this.chip.isClickable());
        nodeInfoWrapper.setClassName(this.chip.getAccessibilityClassName());
        nodeInfoWrapper.setText(this.chip.getText());
    }

    @Override
    public final void populateVirtualNode(int virtualViewId, NodeInfoWrapper nodeInfoWrapper) {
        AccessibilityNodeInfo accessibilityNodeInfo = nodeInfoWrapper.info;
        if (virtualViewId == 1) {
            Chip chip = this.chip;
            // An explicit close-icon description wins. Otherwise the chip text, or an empty string
            // when the text is null or empty, is formatted into the string resource and trimmed.
            CharSequence charSequence = chip.getCloseIconContentDescription();
            if (charSequence != null) {
                accessibilityNodeInfo.setContentDescription(charSequence);
            } else {
                CharSequence text = chip.getText();
                CharSequence charSequence2 = text;
                if (TextUtils.isEmpty(text)) {
                    charSequence2 = "";
                }
                accessibilityNodeInfo.setContentDescription(chip.getContext().getString(R.string.mtrl_chip_close_icon_content_description, charSequence2).trim());
            }
            nodeInfoWrapper.setBoundsInParent(Chip.c(chip));
            nodeInfoWrapper.addAction(NodeAction.CLICK);
            accessibilityNodeInfo.setEnabled(chip.isEnabled());
            nodeInfoWrapper.setClassName(Button.class.getName());
            return;
        }
        // Any id other than 1 gets an empty description and the bounds held in Chip.y.
        accessibilityNodeInfo.setContentDescription("");
        nodeInfoWrapper.setBoundsInParent(Chip.y);
    }

    @Override
    public final void onVirtualFocusChanged(int virtualViewId, boolean hasFocus) {
        Chip chip = this.chip;
        if (virtualViewId == 1) {
            // Only the close icon's focus is recorded. The check below runs for every id and
            // rereads chip.o.
            chip.o = hasFocus;
        }
        ChipStateDrawable chipDrawable = this.chip.f;
        boolean pressed = this.chip.o;
        // Focus shows as pressed plus enabled, and loss of focus as the default state. The chip is
        // redrawn only when the close icon exists and setCloseIconState reports a change.
        if ((chipDrawable.closeIcon != null ? chipDrawable.setCloseIconState(pressed ? new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled} : ChipStateDrawable.DEFAULT_STATE) : false)) {
            this.chip.refreshDrawableState();
        }
    }

    @Override
    public final int virtualViewAt(float f, float f2) {
        Chip chip = this.chip;
        // When chip.e() holds, points inside the rectangle from Chip.b(chip) hit the close icon,
        // id 1; every other point falls to id 0.
        if (chip.e() && Chip.b(chip).contains(f, f2)) {
            return 1;
        }
        return 0;
    }
}
