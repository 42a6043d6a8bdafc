/*
 * Extends a deep link with a title, flags and an optional on-screen position. When flag 0x1000 is
 * set, the constructor turns a "left,top,width,height" spec into RelativeLayout parameters scaled
 * by AutoRotation. applyLayout later copies them into ConstraintSet constraints on the view's
 * parent, which must be a ConstraintLayout.
 */
package deeplink;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.core.AutoRotation;

public class LayoutDeepLink extends DeepLink {

    private String title;
    private String positionSpec;
    private int flags;
    private RelativeLayout.LayoutParams layoutParams;

    /**
     * A negative top or left anchors to the bottom or right edge, with the absolute value as the
     * margin. For example, "-10,20,100,50" aligns right with margin scaleX(10) and top with margin
     * scaleY(20), and sizes the view scaleX(100) by scaleY(50). Fewer than four entries give a
     * wrap-content size, and a non-numeric entry makes Float.parseFloat throw.
     */
    public LayoutDeepLink(String url, String title, String positionSpec, int flags)
    {
        super(url);
        this.title = title;
        this.positionSpec = positionSpec;
        this.flags = flags;

        if(hasPosition())
        {
            String[] params = this.positionSpec.split(",");

            if(params.length >= 4)
            {
                float left = Float.parseFloat(params[0]);
                float top = Float.parseFloat(params[1]);
                float width = Float.parseFloat(params[2]);
                float height = Float.parseFloat(params[3]);

                layoutParams = new RelativeLayout.LayoutParams(AutoRotation.getInstance().scaleX(width), AutoRotation.getInstance().scaleY(height));

                if(top < 0) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.bottomMargin = AutoRotation.getInstance().scaleY(-top);
                }
                else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.topMargin = AutoRotation.getInstance().scaleY(top);
                }

                if(left < 0) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.rightMargin = AutoRotation.getInstance().scaleX(-left);
                }
                else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    layoutParams.leftMargin = AutoRotation.getInstance().scaleX(left);
                }
            }
            else {
                layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            }

            // Once parsed, the spec is cleared, so getPositionSpec returns an empty string for
            // positioned links.
            this.positionSpec = "";
        }
    }

    public String getTitle() {
        return title;
    }

    public int getFlags() {
        return flags;
    }

    public boolean hasPosition() {
        return (flags & 0x1000) != 0;
    }

    /**
     * Flag 0x1 marks a link that is shown even when it is not available for the current guide.
     */
    public boolean isPublic() {
        return (flags & 0x1) != 0;
    }

    /**
     * Does nothing without parsed parameters. Only positive margins create a connection, with left
     * taking priority over right and bottom over top, so an edge given as zero gets no constraint
     * on that axis. Width and height are copied as they are.
     */
    public void applyLayout(View view) {

        if(layoutParams != null) {

            int sourceId = view.getId();
            ConstraintSet constraintSet = new ConstraintSet();
            if(layoutParams.leftMargin > 0)
                constraintSet.connect(sourceId, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, layoutParams.leftMargin);
            else if(layoutParams.rightMargin > 0)
                constraintSet.connect(sourceId, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, layoutParams.rightMargin);

            if(layoutParams.bottomMargin > 0)
                constraintSet.connect(sourceId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, layoutParams.bottomMargin);
            else if(layoutParams.topMargin > 0)
                constraintSet.connect(sourceId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, layoutParams.topMargin);

            constraintSet.constrainWidth(sourceId, layoutParams.width);
            constraintSet.constrainHeight(sourceId, layoutParams.height);
            constraintSet.applyTo((ConstraintLayout) view.getParent());
        }
    }

    public String getPositionSpec() {
        return positionSpec;
    }
}
