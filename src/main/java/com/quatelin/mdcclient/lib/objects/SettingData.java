/*
 * Describes one settings question: a type, question text, an optional description, and a bit value
 * or answer data. The single-bit constructor sets isThreeAnswers to false and leaves m_Bits and
 * m_Answers null. The array constructor sets it to true and leaves m_Bit at zero. Call the array
 * accessors only when isThreeAnswers is true, since on a null array they throw
 * NullPointerException.
 */
package com.quatelin.mdcclient.lib.objects;

public class SettingData
{
  private final int m_Type;
  private final String m_Question;
  private long m_Bit;
  private final String m_Description;
  private final boolean m_ThreeAnswers;
  private String[] m_Answers;
  private long[] m_Bits;
  
  public SettingData(int type, String question, String description, long bit)
  {
    m_Type = type;
    m_Question = question;
    m_Description = description;
    m_Bit = bit;
    m_ThreeAnswers = false;
  }
  
  public SettingData(int type, String question, String description, long[] bits, String[] answers)
  {
    m_Type = type;
    m_Question = question;
    m_Description = description;
    m_Bits = bits;
    m_ThreeAnswers = true;
    m_Answers = answers;
  }

  public int getType()
  {
    return m_Type;
  }

  public String getQuestion()
  {
    return m_Question;
  }
  
  public long getBit() {
    return m_Bit;
  }
  
  /**
   * With bits {a, b}, this returns a and getSecondBitProperty returns b; an empty array gives 0
   * from both.
   */
  public long getFirstBitProperty(){
    if(m_Bits.length >= 1){
      return m_Bits[0];
    } else {
      return 0;
    }
  }
  
  public long getSecondBitProperty(){
    if(m_Bits.length >= 2){
      return m_Bits[1];
    } else {
      return 0;
    }
  }
  
  public String getDescription(){
    // Maps a null description to an empty string, so this getter never returns null.
    if (m_Description == null){
      return "";
    } else {
      return m_Description;
    }
  }
  
  public boolean isThreeAnswers(){
    return m_ThreeAnswers;
  }
  
  /**
   * Returns the stored array itself, so a caller's changes to its elements show in later getAnswer
   * calls.
   */
  public String[] getAnswers(){
    return m_Answers;
  }
  
  /**
   * A missing position gives null; with two answers, getAnswerThree returns null.
   */
  public String getAnswerOne(){
   if(m_Answers.length >= 1){
     return m_Answers[0];
   } else {
     return null;
   }
  }
  
  public String getAnswerTwo(){
    if(m_Answers.length >= 2){
      return m_Answers[1];
    } else {
      return null;
    }
  }
  
  public String getAnswerThree(){
    if(m_Answers.length >= 3){
      return m_Answers[2];
    } else {
      return null;
    }
  }
}
