package com.lanrizo.theorytest.mocktest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;

import com.lanrizo.theorytest.auxiliary.AppHelpers;

/**
 * Plots percentage scores from 0 to 100 as a line with points, over dashed 25, 50 and 75% grid
 * lines and an 86% pass line.
 */
public class CustomGraph extends View {
  private int[] chartData;
  private float pointRadius;
  private float labelOffset;
  private float endInset;

  //paints for drawing the graph components
  private Paint gridPaint;
  private Paint dataLinePaint;
  private Paint passLinePaint;
  private Paint pointPaint;
  private Paint gridLabelPaint;

  private Paint passLabelPaint;
  private Path path;

  boolean dimmed = false;

  public CustomGraph(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  //formula to get the x coordinate of the data point from the data index
  private float xAt(int i) {
    //getGraphWidth excludes the horizontal padding and the end inset
    return ((float) i / (chartData.length - 1)) * getGraphWidth() + getPaddingLeft();
  }

  //formula to get the y coordinate of the data point from the data value
  private float yAt(int value) {
    // Maps 0 to the bottom padding edge and 100 to the top: with height 200 and padding 10, value
    // 25 gives 10 + 0.75 * 180 = 145. Values outside 0 to 100 land outside the padded area.
    return getHeight()
        - getPaddingTop()
        - getPaddingBottom()
        - (
        (float) value / 100) * (
        getHeight() - getPaddingTop() - getPaddingBottom()
    )
        + getPaddingTop();
  }

  private void initPaints() {
    //basic set up
    setBackgroundResource(2131231404);
    pointRadius = getResources().getDimension(2131165376);
    // Insetting the right end by the point radius keeps the last circle from being clipped.
    endInset = pointRadius;
    float graphLabelTextSize = getResources().getDimension(2131165382);
    float graphGridLineWidth = getResources().getDimension(2131165379);
    float graphDataLineWidth = getResources().getDimension(2131165380);
    float gridDashInterval = getResources().getDimension(2131165377);
    float gridDashGap = getResources().getDimension(2131165378);
    labelOffset = getResources().getDimension(2131165381);


    //grid paint and grid label paint, is used for the horizontal grid lines and its labels
    gridPaint = new Paint();
    gridPaint.setStyle(Paint.Style.STROKE);
    gridPaint.setStrokeWidth(graphGridLineWidth);
    gridPaint.setAntiAlias(true);

    gridPaint.setPathEffect(new DashPathEffect(new float[] {
        gridDashInterval, gridDashGap
    }, 0));
    gridLabelPaint = new Paint();
    gridLabelPaint.setStyle(Paint.Style.STROKE);
    gridLabelPaint.setTextSize(graphLabelTextSize);
    gridLabelPaint.setAntiAlias(true);

    //pass line paint and pass label paint, is used for the pass grid line and its label
    passLinePaint = new Paint();
    passLinePaint.setStyle(Paint.Style.STROKE);
    passLinePaint.setStrokeWidth(graphGridLineWidth);
    passLinePaint.setAntiAlias(true);
    passLabelPaint = new Paint();
    passLabelPaint.setStyle(Paint.Style.STROKE);
    passLabelPaint.setTextSize(graphLabelTextSize);
    passLabelPaint.setAntiAlias(true);


    //data line paint and data point paint, is used for the data points and its connecting lines
    dataLinePaint = new Paint();
    dataLinePaint.setStyle(Paint.Style.STROKE);
    dataLinePaint.setStrokeWidth(graphDataLineWidth);
    dataLinePaint.setAntiAlias(true);

    pointPaint = new Paint();
    pointPaint.setStyle(Paint.Style.FILL);
    pointPaint.setAntiAlias(true);

    path = new Path();
  }

  private float getGraphWidth() {
    return getWidth() - getPaddingLeft() - getPaddingRight() - endInset;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Nothing is drawn until setChartData has been called.
    if (chartData == null || chartData.length <= 0) {
      return;
    }

    //draw horizontal grid lines and its labels
    //color depends on whether the graph is dimmed
    if (dimmed) {
      gridPaint.setColor(Color.parseColor("#288ad0"));
      gridLabelPaint.setColor(Color.parseColor("#3189cb"));
    } else {
      int passGraphGridColor = AppHelpers.getThemeColorAttr(getContext(), 2130969147);
      passGraphGridColor = ColorUtils.setAlphaComponent(passGraphGridColor, 153);
      gridPaint.setColor(passGraphGridColor);
      gridLabelPaint.setColor(passGraphGridColor);
    }

    // Only 25, 50 and 75 are drawn; 0 and 100 lie on the padded edges.
    for (int i = 1; i < 4; i++) {
      int gridValue = i * 25;
      float y = yAt(gridValue);

      // One Path is reused with rewind so onDraw allocates no new path per frame.
      path.rewind();
      path.moveTo(getPaddingLeft(), y);
      path.lineTo(getWidth() - getPaddingRight(), y);

      canvas.drawPath(path, gridPaint);

      String text = String.valueOf(gridValue) + "%";
      float textX = getPaddingLeft() + labelOffset;
      float textY = y - labelOffset;
      canvas.drawText(text, textX, textY, gridLabelPaint);
    }

    //draw pass grid line and its label
    //color depends on whether the graph is dimmed
    if (dimmed) {
      passLinePaint.setColor(Color.parseColor("#509ed6"));
      passLabelPaint.setColor(Color.parseColor("#4d99ce"));
    } else {
      int passLineColor = AppHelpers.getThemeColorAttr(getContext(), 2130969147);
      passLinePaint.setColor(passLineColor);
      passLabelPaint.setColor(passLineColor);
    }
    path.rewind();

    // The pass line uses the same yAt scale as the data, so a score of 86 sits exactly on it.
    float passGridLineY = yAt(86);

    path.moveTo(getPaddingLeft(), passGridLineY);
    path.lineTo(getWidth() - getPaddingRight(), passGridLineY);

    canvas.drawPath(path, passLinePaint);
    String text = String.valueOf(86) + "%";

    float textX = getPaddingLeft() + labelOffset;
    float textY = passGridLineY - labelOffset;
    canvas.drawText(text, textX, textY, passLabelPaint);

    //draw the data lines
    if (dimmed) {
      dataLinePaint.setColor(Color.parseColor("#057ca5"));
    } else {
      int accentColor = AppHelpers.getThemeColorAttr(getContext(), 2130969427);
      dataLinePaint.setColor(accentColor);
    }

    //start from data point 0
    //draw from data point i - 1 to data point i until finish going through all the data points

    path.rewind();
    // The path starts at the prepended 0, at the bottom-left corner.
    path.moveTo(getPaddingLeft(), yAt(0));
    //if the graph chartData only has one score, only draw one data point in the middle of the graph
    if (chartData.length == 2) {
      float x = getGraphWidth() / 2.0f + getPaddingLeft();
      float y = yAt(chartData[1]);
      path.lineTo(x, y);
    } else {
      for (int i = 1; i < chartData.length; i++) {
        // With chartData of length 5, index 2 sits at 2/4 of the graph width from the left
        // padding.
        float lineX = xAt(i);
        float lineY = yAt(chartData[i]);

        path.lineTo(lineX, lineY);
      }
    }
    canvas.drawPath(path, dataLinePaint);

    //draw the points
    if (dimmed) {
      pointPaint.setColor(Color.parseColor("#67a1d2"));
    } else {
      int pointsColor = AppHelpers.getThemeColorAttr(getContext(), 2130969425);
      pointPaint.setColor(pointsColor);
    }

    // Index 0 is the prepended origin and gets no circle.
    if (chartData.length == 2) {
      float x = getGraphWidth() / 2.0f + getPaddingLeft();
      float y = yAt(chartData[1]);
      canvas.drawCircle(x, y, pointRadius, pointPaint);
    } else {
      for (int i = 1; i < chartData.length; i++) {
        float pointX = xAt(i);
        float pointY = yAt(chartData[i]);
        canvas.drawCircle(pointX, pointY, pointRadius, pointPaint);
      }
    }
  }

  public void setChartData(int[] newChartData) {
    //chartData first index starts from 0% position
    chartData = new int[newChartData.length + 1];
    chartData[0] = 0;
    for (int i = 0; i < newChartData.length; i++) {
      chartData[i + 1] = newChartData[i];
    }
  }

  public void setDimmed(boolean dimmedInput) {
    dimmed = dimmedInput;
    if (dimmed) {
      setBackgroundResource(2131231405);
    } else {
      setBackgroundResource(2131231404);
    }
    // Redraws so the paint colours chosen in onDraw follow the new dimmed state.
    invalidate();
  }


}
