/*
 * Shows a full-screen tester that lists up to four game controllers as player slots and draws the
 * selected one's live buttons, sticks and triggers. Device add and remove callbacks, plus a resync
 * in onResume, keep the pads list and the selected device id current, and each change ends in
 * refresh, which rebuilds the slot buttons and the info text. Key and motion events from tracked
 * pads are intercepted at dispatch and passed to PadView only for the selected pad. PadView reads
 * the accent colour from a static field, so it must be set before the view is built.
 */
package org.rendabex.bo2android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class GamepadTesterActivity extends Activity implements InputManager.InputDeviceListener {
    private static final int MAX_PADS = 4;
    private int accent = 0xFF4FD1FF;
    private InputManager inputManager;
    private LinearLayout padBar;
    private TextView info;
    private PadView padView;
    private final List<Pad> pads = new ArrayList<>();
    /**
     * Holds an Android device id, not a list index; -1 means nothing is selected.
     */
    private int selected = -1;
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        accent = getIntent().getIntExtra("org.rendabex.bo2android.ACCENT", accent);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0C1016); int p=dp(12); root.setPadding(p,p,p,p);
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title=new TextView(this); title.setText("GAMEPAD TESTER"); title.setTextColor(0xFFE8EEF4);
        title.setTextSize(18); title.setLetterSpacing(.08f);
        header.addView(title,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        padBar=new LinearLayout(this); padBar.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams bl=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); bl.leftMargin=dp(16);
        header.addView(padBar,bl);
        Button back=new Button(this); back.setText("BACK"); back.setOnClickListener(v->finish());
        header.addView(back); root.addView(header,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        info=new TextView(this); info.setTextColor(0xFF9FB0C0); info.setTextSize(13); info.setPadding(0,dp(6),0,dp(6));
        root.addView(info,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // Must come before PadView is constructed, because its constructor copies accentNow into
        // the "on" paint.
        accentNow = accent;
        padView=new PadView(this);
        root.addView(padView,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); setContentView(root); T6Ui.applyImmersive(this);
        // Devices already present at start go through the same add path as later hot-plugs.
        inputManager=(InputManager) getSystemService(INPUT_SERVICE); for(int id:InputDevice.getDeviceIds()) onInputDeviceAdded(id); refresh();
    }
    @Override protected void onResume(){ super.onResume(); inputManager.registerInputDeviceListener(this,ui);
        // No callback arrived while paused: pads that went are marked off and new ones are added.
        for(Pad p:new ArrayList<>(pads)) if(p.connected&&InputDevice.getDevice(p.deviceId)==null) onInputDeviceRemoved(p.deviceId);
        // Re-adding every id is harmless, because onInputDeviceAdded returns early for ids that
        // are already tracked and connected.
        for(int id:InputDevice.getDeviceIds()) onInputDeviceAdded(id); }
    @Override public void onWindowFocusChanged(boolean h){ super.onWindowFocusChanged(h); if(h) T6Ui.applyImmersive(this); }
    /**
     * Listener calls are paused here; onResume reconciles whatever changed while paused.
     */
    @Override protected void onPause(){ super.onPause(); inputManager.unregisterInputDeviceListener(this); }
    private static boolean isGamepad(InputDevice d){ return T6InputDevices.isGameController(d); }
    /**
     * A disconnected pad stays in the list, shown as "(off)", until a device with the same
     * descriptor returns.
     */
    private static final class Pad { final int deviceId, player; final String name, descriptor; boolean connected=true; Pad(int i,int p,String n,String d){deviceId=i;player=p;name=n;descriptor=d;} }
    /**
     * Only matches connected pads, so a disconnected entry is never found by id.
     */
    private Pad find(int id){ for(Pad p:pads) if(p.deviceId==id&&p.connected) return p; return null; }
    @Override public void onInputDeviceAdded(int id){ InputDevice d=InputDevice.getDevice(id); if(!isGamepad(d)||find(id)!=null) return;
        // Drops the stale "(off)" entry of a controller that is coming back, so it does not appear
        // twice.
        for(int i=pads.size()-1;i>=0;i--) if(!pads.get(i).connected&&pads.get(i).descriptor.equals(d.getDescriptor())) pads.remove(i);
        // Takes the lowest free slot: with players 0 and 2 connected, pl ends at 1. Disconnected
        // entries do not hold a slot, and a fifth controller is ignored.
        boolean[] used=new boolean[MAX_PADS]; for(Pad p:pads) if(p.connected) used[p.player]=true; int pl=0; while(pl<MAX_PADS&&used[pl]) pl++; if(pl>=MAX_PADS) return;
        // The first controller added becomes the selection automatically.
        pads.add(new Pad(id,pl,d.getName(),d.getDescriptor())); if(selected<0) selected=id; refresh(); }
    /**
     * The pad is only marked off, not removed. Selection moves to the first connected pad in list
     * order, and the view is cleared so presses from the old pad do not stay lit.
     */
    @Override public void onInputDeviceRemoved(int id){ Pad p=find(id); if(p==null) return; p.connected=false; if(selected==id){ selected=-1; for(Pad pp:pads) if(pp.connected){selected=pp.deviceId;break;} padView.reset(); } refresh(); }
    @Override public void onInputDeviceChanged(int id){ refresh(); }

    private void refresh(){
        // Sorting by player lays the buttons out in slot order and also sets the order used when
        // selection moves after a removal.
        padBar.removeAllViews(); pads.sort((a,b)->Integer.compare(a.player,b.player));
        // Each click handler captures its own pad, so it selects that device and clears the view
        // before redrawing.
        for(Pad p:pads){ Button b=new Button(this); b.setAllCaps(false); b.setText("Controller "+(p.player+1)+(p.connected?"":" (off)")); b.setEnabled(p.connected); b.setTextColor(p.deviceId==selected?0xFF0C1016:0xFFE8EEF4); b.setBackgroundColor(p.deviceId==selected?accent:0xFF26313D); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.rightMargin=dp(8); b.setOnClickListener(v->{selected=p.deviceId;padView.reset();refresh();}); padBar.addView(b,lp); }
        // With only "(off)" entries left, selected is -1 and the list is not empty, so the
        // disconnected message is shown.
        Pad sel=find(selected); if(sel==null) info.setText(pads.isEmpty()?"No controllers connected":"The selected controller is disconnected.");
        else { InputDevice d=InputDevice.getDevice(sel.deviceId); String vp=(d!=null&&d.getVendorId()!=0)?String.format(Locale.ROOT,"  |  VID %04X PID %04X",d.getVendorId(),d.getProductId()):""; String desc=(d!=null&&d.getDescriptor()!=null)?d.getDescriptor():"?"; if(desc.length()>12) desc=desc.substring(0,12)+"\u2026";
            // The descriptor is cut to 12 characters plus an ellipsis, and VID/PID are appended
            // only when the vendor id is non-zero.
            info.setText(String.format(Locale.ROOT,"Controller %d: \"%s\"  |  physical controller  |  Android id %d, descriptor %s  |  XInput slot %d (split-screen), merged into slot 0 in single screen  |  connected%s",sel.player+1,sel.name,sel.deviceId,desc,sel.player+1,vp)); }
        StringBuilder other=new StringBuilder();
        // Unsupported devices and keyboards/mice (the latter unless external) are left out of the list
        for(int id:InputDevice.getDeviceIds()){ InputDevice d=InputDevice.getDevice(id); if(d==null||T6InputDevices.isGameController(d)) continue; int c=T6InputDevices.classify(d); if(c==T6InputDevices.UNSUPPORTED) continue; if(c==T6InputDevices.KEYBOARD_MOUSE&&!d.isExternal()) continue; other.append(String.format(Locale.ROOT,"\n%s: \"%s\" (id %d, VID %04X PID %04X%s)",T6InputDevices.className(c),d.getName(),d.getId(),d.getVendorId(),d.getProductId(),d.isExternal()?", external":"")); }
        // Appended after the controller line, so the list of other devices always follows it.
        if(other.length()>0) info.append("\nOther input devices (not controllers):"+other);
        padView.invalidate();
    }

    /**
     * Keys from any tracked pad are consumed so they never reach normal handling, such as BACK
     * finishing the activity. Only the selected pad updates the drawing, and events from other
     * devices go to the default handling.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent e){ Pad p=find(e.getDeviceId()); if(p!=null){ if(e.getDeviceId()==selected) padView.key(e.getKeyCode(),e.getAction()==KeyEvent.ACTION_DOWN); return true; } return super.dispatchKeyEvent(e); }
    /**
     * Same rule as for keys: stick and trigger motion from non-selected pads is swallowed without
     * being drawn.
     */
    @Override public boolean dispatchGenericMotionEvent(MotionEvent e){ Pad p=find(e.getDeviceId()); if(p!=null){ if(e.getDeviceId()==selected) padView.motion(e); return true; } return super.dispatchGenericMotionEvent(e); }
    /**
     * Converts dp to pixels and rounds. At density 2.75, dp(12) is 33.
     */
    private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }

    // Accent colour read by the static PadView.
    private static int accentNow = 0xFF4FD1FF;
    /**
     * Declared static, so it holds no reference to the activity and gets the accent through
     * accentNow.
     */
    private static final class PadView extends View {
        /**
         * keys is indexed directly by key code and sized to hold every code up to the platform
         * maximum.
         */
        private float lx, ly, rx, ry, lt, rt, hx, hy; private final boolean[] keys = new boolean[KeyEvent.getMaxKeyCode()+1];
        private final Paint body=new Paint(Paint.ANTI_ALIAS_FLAG), off=new Paint(Paint.ANTI_ALIAS_FLAG), on=new Paint(Paint.ANTI_ALIAS_FLAG), stroke=new Paint(Paint.ANTI_ALIAS_FLAG), text=new Paint(Paint.ANTI_ALIAS_FLAG);
        PadView(Context c){ super(c); body.setColor(0xFF1C2530); off.setColor(0xFF34414F); on.setColor(accentNow); stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeWidth(3); stroke.setColor(0xFF5A6B7C); text.setColor(0xFFFFFFFF); text.setTextAlign(Paint.Align.CENTER); setFocusable(false); }
        void reset(){ Arrays.fill(keys,false); lx=ly=rx=ry=lt=rt=hx=hy=0; invalidate(); }
        /**
         * Codes outside the array are ignored, but the view is still redrawn.
         */
        void key(int code,boolean d){ if(code>=0&&code<keys.length) keys[code]=d; invalidate(); }
        /**
         * The right stick is read from Z/RZ. Each trigger takes the larger of its trigger axis and
         * brake/gas, so a pad reporting either one fills the bar.
         */
        void motion(MotionEvent e){ lx=e.getAxisValue(MotionEvent.AXIS_X); ly=e.getAxisValue(MotionEvent.AXIS_Y); rx=e.getAxisValue(MotionEvent.AXIS_Z); ry=e.getAxisValue(MotionEvent.AXIS_RZ); lt=Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER),e.getAxisValue(MotionEvent.AXIS_BRAKE)); rt=Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER),e.getAxisValue(MotionEvent.AXIS_GAS)); hx=e.getAxisValue(MotionEvent.AXIS_HAT_X); hy=e.getAxisValue(MotionEvent.AXIS_HAT_Y); invalidate(); }
        private boolean k(int code){ return keys[code]; }

        @Override protected void onDraw(Canvas c){
            // s is one cell of a 16x9 grid that fits the view. For W=1600 and H=600, s=min(100,
            // 66.7)=66.7. The centre is shifted down 0.4 cells to leave room for the triggers.
            float W=getWidth(), H=getHeight(); float s=Math.min(W/16f,H/9f); float cx=W/2f, cy=H/2f+s*0.4f;
            text.setTextSize(s*0.42f);
            // Triggers and bumpers
            drawTrigger(c,cx-s*5.2f,cy-s*4.1f,s,lt,"LT"); drawTrigger(c,cx+s*2.4f,cy-s*4.1f,s,rt,"RT");
            drawPill(c,new RectF(cx-s*5.2f,cy-s*3.0f,cx-s*2.4f,cy-s*2.4f),k(KeyEvent.KEYCODE_BUTTON_L1),"LB");
            drawPill(c,new RectF(cx+s*2.4f,cy-s*3.0f,cx+s*5.2f,cy-s*2.4f),k(KeyEvent.KEYCODE_BUTTON_R1),"RB");
            // Body
            c.drawRoundRect(new RectF(cx-s*6.2f,cy-s*2.2f,cx+s*6.2f,cy+s*2.6f),s*1.6f,s*1.6f,body);
            c.drawRoundRect(new RectF(cx-s*6.2f,cy-s*2.2f,cx+s*6.2f,cy+s*2.6f),s*1.6f,s*1.6f,stroke);
            // Sticks and D-pad
            drawStick(c,cx-s*4.0f,cy-s*0.6f,s,lx,ly,k(KeyEvent.KEYCODE_BUTTON_THUMBL),"L3");
            drawStick(c,cx+s*1.8f,cy+s*1.2f,s,rx,ry,k(KeyEvent.KEYCODE_BUTTON_THUMBR),"R3");
            float dx=cx-s*1.8f, dy=cy+s*1.2f, d=s*0.55f;
            // A hat value past ±0.5 or a D-pad key press lights that direction, so both kinds of
            // D-pad show the same way.
            boolean up=hy<-.5||k(KeyEvent.KEYCODE_DPAD_UP), dn=hy>.5||k(KeyEvent.KEYCODE_DPAD_DOWN), lf=hx<-.5||k(KeyEvent.KEYCODE_DPAD_LEFT), rg=hx>.5||k(KeyEvent.KEYCODE_DPAD_RIGHT);
            // Four arms around a centre square, each one cell of size d; the centre square is
            // always drawn unlit.
            c.drawRect(dx-d/2,dy-1.5f*d,dx+d/2,dy-.5f*d,up?on:off); c.drawRect(dx-d/2,dy+.5f*d,dx+d/2,dy+1.5f*d,dn?on:off);
            c.drawRect(dx-1.5f*d,dy-d/2,dx-.5f*d,dy+d/2,lf?on:off); c.drawRect(dx+.5f*d,dy-d/2,dx+1.5f*d,dy+d/2,rg?on:off); c.drawRect(dx-d/2,dy-d/2,dx+d/2,dy+d/2,off);
            // Game A/B/X/Y buttons
            float bx=cx+s*4.0f, by=cy-s*0.6f, r=s*0.42f, sp=s*0.85f;
            // Face buttons sit in a diamond sp from the centre: A at the bottom, B on the right, X
            // on the left, Y at the top.
            drawButton(c,bx,by+sp,r,k(KeyEvent.KEYCODE_BUTTON_A),"A",0xFF4CD964); drawButton(c,bx+sp,by,r,k(KeyEvent.KEYCODE_BUTTON_B),"B",0xFFFF5050);
            drawButton(c,bx-sp,by,r,k(KeyEvent.KEYCODE_BUTTON_X),"X",0xFF4FA3FF); drawButton(c,bx,by-sp,r,k(KeyEvent.KEYCODE_BUTTON_Y),"Y",0xFFFFD34F);
            // Start/back and guide
            drawPill(c,new RectF(cx-s*1.5f,cy-s*1.0f,cx-s*0.5f,cy-s*0.5f),k(KeyEvent.KEYCODE_BUTTON_SELECT)||k(KeyEvent.KEYCODE_BACK),"BACK");
            drawPill(c,new RectF(cx+s*0.5f,cy-s*1.0f,cx+s*1.5f,cy-s*0.5f),k(KeyEvent.KEYCODE_BUTTON_START)||k(KeyEvent.KEYCODE_MENU),"START");
            // The guide button has an empty label, so drawButton draws only the circle.
            drawButton(c,cx,cy-s*1.6f,s*0.3f,k(KeyEvent.KEYCODE_BUTTON_MODE),"",0xFFE8EEF4);
            // Axis readout
            text.setTextAlign(Paint.Align.LEFT); text.setColor(0xFF9FB0C0);
            // Trigger values become whole percentages, so lt=0.374 reads "LT 37%". The stick
            // values keep their sign, as in "+0.25".
            c.drawText(String.format(Locale.ROOT,"L stick %+.2f %+.2f   R stick %+.2f %+.2f   LT %d%%   RT %d%%",lx,ly,rx,ry,Math.round(lt*100),Math.round(rt*100)),s*0.4f,H-s*0.3f,text);
            text.setColor(0xFFFFFFFF); text.setTextAlign(Paint.Align.CENTER);
        }
        /**
         * Text colour is set back to white after the label, because the shared text paint is
         * reused by later draws.
         */
        private void drawButton(Canvas c,float x,float y,float r,boolean down,String label,int color){ Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(down?color:0xFF34414F); c.drawCircle(x,y,r,p); c.drawCircle(x,y,r,stroke); if(!label.isEmpty()){ text.setColor(down?0xFF0C1016:color); c.drawText(label,x,y+text.getTextSize()*0.36f,text); text.setColor(0xFFFFFFFF);} }
        /**
         * The label size is capped at 60% of the pill height and then restored, so small pills
         * like BACK/START do not overflow.
         */
        private void drawPill(Canvas c,RectF r,boolean down,String label){ c.drawRoundRect(r,r.height()/2,r.height()/2,down?on:off); float ts=text.getTextSize(); text.setTextSize(Math.min(ts,r.height()*0.6f)); text.setColor(down?0xFF0C1016:0xFFFFFFFF); c.drawText(label,r.centerX(),r.centerY()+text.getTextSize()*0.36f,text); text.setColor(0xFFFFFFFF); text.setTextSize(ts); }
        /**
         * The knob moves at most 0.7 of the radius: ax=0.5 with r=s places it 0.35s right. It is
         * full accent when clicked, accent at alpha 170 when past 0.1 deflection, and grey
         * otherwise.
         */
        private void drawStick(Canvas c,float ox,float oy,float s,float ax,float ay,boolean click,String label){ float r=s*1.0f; c.drawCircle(ox,oy,r,off); c.drawCircle(ox,oy,r,stroke); c.drawLine(ox-r,oy,ox+r,oy,stroke); c.drawLine(ox,oy-r,ox,oy+r,stroke); float kx=ox+Math.max(-1,Math.min(1,ax))*r*.7f,ky=oy+Math.max(-1,Math.min(1,ay))*r*.7f; Paint knob=new Paint(Paint.ANTI_ALIAS_FLAG); knob.setColor(click?accentNow:(Math.abs(ax)>.1f||Math.abs(ay)>.1f)?V2Theme.withAlpha(accentNow,170):0xFF6B7C8D); c.drawCircle(kx,ky,r*.42f,knob); text.setColor(click?0xFF0C1016:0xFFFFFFFF); c.drawText(label,kx,ky+text.getTextSize()*0.36f,text); text.setColor(0xFFFFFFFF); }
        /**
         * v is clamped to 0..1 before filling. v=0.25 fills a quarter of the 2.8s width, 0.7s, and
         * a value of 0 draws no fill.
         */
        private void drawTrigger(Canvas c,float x,float y,float s,float v,String label){ RectF r=new RectF(x,y,x+s*2.8f,y+s*0.8f); c.drawRoundRect(r,s*0.2f,s*0.2f,off); v=Math.max(0,Math.min(1,v)); if(v>0) c.drawRoundRect(new RectF(r.left,r.top,r.left+r.width()*v,r.bottom),s*0.2f,s*0.2f,on); c.drawText(label+" "+Math.round(v*100)+"%",r.centerX(),r.centerY()+text.getTextSize()*0.36f,text); }
    }
}
