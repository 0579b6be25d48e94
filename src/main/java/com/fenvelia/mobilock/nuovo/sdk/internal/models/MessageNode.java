/*
 * Holds a message as parsed by Gson: its body, when it was sent, display and ringing flags, an
 * optional schedule id and a nested sender. Most fields have a plain getter, a setter and a second
 * accessor with the $app_fullsdkRelease suffix, and both getters read the same field. The local id
 * has no JSON name of its own and can be assigned after parsing with setId.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.models;

import com.google.gson.annotations.SerializedName;

/**
 * Root Level Message Node Holder Class
 */
public final class MessageNode {
  @SerializedName("body")
  private String body;
  @SerializedName("sent_at")
  private String sentAt;
  /**
   * The JSON key is show_as_dialog, while the field and its accessors say showAsMessage, so a
   * rename on either side has to keep this mapping.
   */
  @SerializedName("show_as_dialog")
  private boolean showAsMessage;
  /**
   * Bound to the singular key avoid_analytic, not to the field's plural name.
   */
  @SerializedName("avoid_analytic")
  private boolean avoidAnalytics;
  @SerializedName("dismiss")
  private boolean dismiss;
  @SerializedName("keep_ringing")
  private boolean keepRinging;
  @SerializedName("show_pay_now")
  private boolean showPayNow;
  /**
   * Gson builds this class through its no-argument constructor, so the -1 set here stays whenever
   * schedule_id is absent, and callers can tell a missing id from a sent 0.
   */
  @SerializedName("schedule_id")
  private long scheduleId = -1;
  @SerializedName("sender")
  private SenderNode sender;
  private int id;

  public final boolean getAvoidAnalytics() {
    return avoidAnalytics;
  }

  public final int getId() {
    return id;
  }

  /**
   * Returns the same field as getId. Each $app_fullsdkRelease accessor in this class mirrors a
   * plain getter in the same way.
   */
  public final int getId$app_fullsdkRelease() {
    return id;
  }

  public final void setId(int id) {
    this.id = id;
  }

  public final String getBody() {
    return body;
  }

  public final String getBody$app_fullsdkRelease() {
    return body;
  }

  public final void setBody(String body) {
    this.body = body;
  }

  public final String getSentAt() {
    return sentAt;
  }

  public final void setSentAt(String sentAt) {
    this.sentAt = sentAt;
  }

  public final String getSentAt$app_fullsdkRelease() {
    return sentAt;
  }

  public final boolean getShowAsMessage() {
    return showAsMessage;
  }

  public final void setShowAsMessage(boolean showAsMessage) {
    this.showAsMessage = showAsMessage;
  }

  public final boolean showAsMessage$app_fullsdkRelease() {
    return showAsMessage;
  }

  public final void setAvoidAnalytics(boolean avoidAnalytics) {
    this.avoidAnalytics = avoidAnalytics;
  }

  public final boolean avoidAnalytic$app_fullsdkRelease() {
    return avoidAnalytics;
  }

  public final boolean getDismiss() {
    return dismiss;
  }

  public final void setDismiss(boolean dismiss) {
    this.dismiss = dismiss;
  }

  /**
   * Reads the dismiss field, even though the name says dismissable.
   */
  public final boolean isDismissable$app_fullsdkRelease() {
    return dismiss;
  }

  public final boolean getKeepRinging() {
    return keepRinging;
  }

  public final void setKeepRinging(boolean keepRinging) {
    this.keepRinging = keepRinging;
  }

  public final boolean keepRinging$app_fullsdkRelease() {
    return keepRinging;
  }

  public final boolean getShowPayNow() {
    return showPayNow;
  }

  public final void setShowPayNow(boolean showPayNow) {
    this.showPayNow = showPayNow;
  }

  public final boolean showPayNow$app_fullsdkRelease() {
    return showPayNow;
  }

  public final long getScheduleId() {
    return scheduleId;
  }

  /**
   * Spelled scheduler but returns scheduleId, the same value as getScheduleId, including -1 when
   * none was sent.
   */
  public final long getSchedulerId$app_fullsdkRelease() {
    return scheduleId;
  }

  public final void setScheduleId(long scheduleId) {
    this.scheduleId = scheduleId;
  }

  public final SenderNode getSender() {
    return sender;
  }

  public final SenderNode getSender$app_fullsdkRelease() {
    return sender;
  }

  public final void setSender(SenderNode sender) {
    this.sender = sender;
  }

  /**
   * Sender of a message, identified by id and name.
   */
  public static final class SenderNode {
    public final String getName() {
      return name;
    }

    public final void setName(String name) {
      this.name = name;
    }

    public final String getId() {
      return id;
    }

    public final void setId(String id) {
      this.id = id;
    }
    /**
     * The sender id is a String, unlike the message's own int id, so sender ids are kept as text.
     */
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;
  }
}
