package com.evvilix.cybershuttle;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.evvilix.cybershuttle.geofence.GeofenceTransitionReceiver;
import com.evvilix.cybershuttle.servicedelegate.MqttServiceDelegate;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import unnamed.air;
import unnamed.akl;
import unnamed.apm;
import unnamed.LocationHelper;
import unnamed.ToastHelper;
import unnamed.BusStop;
import unnamed.StringPairList;
import unnamed.ShuttleStatus;
import unnamed.InputValidator;
import unnamed.PreferenceStore;
import unnamed.qq;
import unnamed.qu;

/**
 * The lint suppression covers the whole class, so no call in it is checked against the minimum
 * SDK; any newer API needs its own version check.
 */
@SuppressLint("NewApi")
public class VTShuttleHomeActivity extends AppCompatActivity implements View.OnClickListener,
		MqttServiceDelegate.MessageListener, qq.b, qq.c,
		qu<com.google.android.gms.common.api.Status> {

	/**
	 * Must stay distinct from every other request code this activity uses, so that results can be
	 * told apart. It must also fit in the lower 16 bits, which AppCompatActivity requires: 2016
	 * does.
	 */
	private static final int CAPTURE_IMAGE_ONLY_REQUEST_CODE = 2016;
	/**
	 * Static, so one value is shared by every instance of this activity and by other classes, and
	 * it outlives any single instance.
	 */
	public static air map;
	VTShuttleApplication application;
	public Dialog activeDialog;
	Button primaryButton;
	Button secondaryButton;
	Button tertiaryButton;
	LatLng destination;
	public List<LatLng> forwardRoute;
	public List<LatLng> reverseRoute;
	String currentDirection;
	ArrayAdapter<String> routeAdapter;
	BusStop busStop;
	String mobileTrackingNo;
	String viewBusStopName;
	String selectedStopName;
	String selectedRouteName;
	String selectedRouteId;
	ImageButton reminderButton;
	PressedMarkerHolder unusedHolderPlaceholder;
}
