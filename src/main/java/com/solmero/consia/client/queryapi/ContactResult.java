package com.solmero.consia.client.queryapi;

/**
 * One predicted contact: the number in international digits without '+', the way to reach it
 * ("CALL" or "SMS") and its score.
 */
public class ContactResult {
  private String phoneNumber;
  private String communicationType;
  private double score;

  public ContactResult(String phoneNumber, String communicationType, double score) {
    this.phoneNumber = phoneNumber;
    this.communicationType = communicationType;
    this.score = score;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public String getCommunicationType() {
    return communicationType;
  }

  public double getScore() {
    return score;
  }
}
