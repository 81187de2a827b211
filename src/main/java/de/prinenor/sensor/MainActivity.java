/*
 * The app's only screen, built in code: a field for the NTP server, one button that starts or stops
 * SensorService, the service's status text and a chart of the last 5 s per sensor key. The server
 * is saved to SharedPreferences "settings" / "ntp_server" before each start, where startCapture
 * reads it. While the screen is visible the status and charts are refreshed once a second on the
 * main looper.
 */
package de.prinenor.sensor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class MainActivity extends Activity {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable refresher = new Runnable() {
    @Override
    public void run() {
      refresh();
      handler.postDelayed(this, 1000);
    }
  };
  private EditText server;
  private Button toggle;
  private TextView status;
  private final ChartView[] charts = new ChartView[SensorStore.KEYS.length];

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The foreground notification only shows once the user has allowed notifications.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    int padding = dp(12);
    column.setPadding(padding, padding, padding, padding);

    TextView label = new TextView(this);
    label.setText("NTP-Server");
    column.addView(label);
    server = new EditText(this);
    server.setSingleLine(true);
    server.setText(getSharedPreferences("settings", MODE_PRIVATE)
        .getString("ntp_server", TimeSynchronizer.DEFAULT_SERVER));
    column.addView(server);

    toggle = new Button(this);
    toggle.setOnClickListener(view -> toggle());
    column.addView(toggle);

    status = new TextView(this);
    status.setTextIsSelectable(true);
    column.addView(status);

    for (int index = 0; index < charts.length; index++) {
      charts[index] = new ChartView(this, SensorStore.KEYS[index]);
      column.addView(charts[index], new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, dp(120)));
    }
    ScrollView scroll = new ScrollView(this);
    scroll.addView(column);
    setContentView(scroll);
    refresh();
  }

  private void toggle() {
    Intent intent = new Intent(this, SensorService.class);
    if (SensorService.isRunning()) {
      stopService(intent);
    } else {
      // Trimmed before saving; an empty field falls back to the default server.
      String host = server.getText().toString().trim();
      getSharedPreferences("settings", MODE_PRIVATE).edit()
          .putString("ntp_server", host.isEmpty() ? TimeSynchronizer.DEFAULT_SERVER : host)
          .apply();
      startForegroundService(intent);
    }
    refresh();
  }

  private void refresh() {
    toggle.setText(SensorService.isRunning() ? "Erfassung stoppen" : "Erfassung starten");
    status.setText(SensorService.displayStatus());
    for (ChartView chart : charts) chart.invalidate();
  }

  @Override
  protected void onResume() {
    super.onResume();
    handler.removeCallbacks(refresher);
    handler.post(refresher);
  }

  @Override
  protected void onPause() {
    handler.removeCallbacks(refresher);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    handler.removeCallbacks(refresher);
    super.onDestroy();
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Draws SensorService.chartSeries(key) rows [t in -5..0 s, x, y, z] as three polylines, x red,
   * y green and z blue, scaled to the largest absolute value shown.
   */
  static final class ChartView extends View {
    private static final int[] COLORS = {Color.RED, Color.rgb(0, 150, 0), Color.BLUE};
    private final String key;
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    ChartView(Context context, String key) {
      super(context);
      this.key = key;
      line.setStyle(Paint.Style.STROKE);
      line.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
      text.setColor(Color.DKGRAY);
      text.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      int width = getWidth(), height = getHeight();
      canvas.drawColor(Color.rgb(245, 245, 245));
      canvas.drawText(key, 8, text.getTextSize() + 4, text);
      float[][] rows = SensorService.chartSeries(key);
      if (rows.length < 2) return;
      float range = 0;
      for (float[] row : rows) {
        for (int axis = 1; axis < 4; axis++) range = Math.max(range, Math.abs(row[axis]));
      }
      if (range == 0) range = 1;
      for (int axis = 1; axis < 4; axis++) {
        Path path = new Path();
        for (int index = 0; index < rows.length; index++) {
          float x = (rows[index][0] + 5f) / 5f * width;
          float y = height / 2f - rows[index][axis] / range * (height / 2f - 4);
          if (index == 0) path.moveTo(x, y);
          else path.lineTo(x, y);
        }
        line.setColor(COLORS[axis - 1]);
        canvas.drawPath(path, line);
      }
    }
  }
}
