/*
 * Static helpers for the proxy servlet: string null handling, date conversion, trimming trailing
 * characters, reading settings from cpiepjar.properties, encryption with the SysKey setting,
 * query-string filtering and canned HTML error pages. Each settings getter reopens
 * cpiepjar.properties, resolved next to this class on the classpath, and no value is kept between
 * calls. getDeCodeUrl chains checkStringIsEns, getEnCode, UrlDecoder, checkUrlString and
 * UrlEncoder to turn an incoming query into the parameter list the servlet forwards.
 */
package com.brarator.cpiep.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 * 功能：通用类,该类中涉及的异常请根据实际情况处理
 */

public class BaseUtil {
    /**
     * 功能：处理字符串为null的问题
     * @param str　源字符串
     * @return      处理后的字符串
     */
    public static String transNullToEmpty ( String str ) {
        // Also trims, so "  a " becomes "a" and null becomes "".
        return (str!=null)?str.trim():"";
    }

    /**
     * 功能：处理字符串为null的问题
     * @param obj　源对象
     * @return      处理后的字符串
     */
    public static String transNullToEmpty ( Object obj ) {
        return (obj!=null)?obj.toString().trim():"";
    }

    /**
     * 功能：获得当前时间
     * @param pattern　返回时间的格式 例如: yyyy-MM-dd HH:mm:ss
     * @return 时间字符串
     */
    public static String getCurTimeString ( String pattern )  {
        // A blank pattern is treated like null and replaced by the default below.
        if((pattern==null)||(pattern.trim().length()<1))
            pattern = null;

        if (pattern==null)
            pattern = "yyyy-MM-dd HH:mm:ss";
        return new SimpleDateFormat ( pattern ).format ( new Date ( ) );
    }
    /**
     * 功能：将日期格式的字符串转化为日期
     * @param str　需要转化的字符串
     * @return 日期
     */
    public static Date strToDate ( String str ) throws ParseException {
        if((str==null)||(str.trim().length()<1))
            return null;

        SimpleDateFormat df = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" );
        Date date = null ;
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing, and text after a matching prefix is ignored.
            date = df.parse ( str );
        } catch (ParseException e) {
            // The rethrown exception carries offset 0, not the original error position.
            throw new ParseException (str + " can't convert to date()!" ,0 );
        }finally {
            df = null ;
        }
        return date ;
    }

    /**
     * 功能：将日期格式的字符串转化为日期
     * @param str　需要转化的字符串
     * @param sDateTimeFormate　字符串格式 例如: yyyy-MM-dd
     * @return 日期
     */
    public static Date strToDate ( String str,String sDateTimeFormate )  {
        if((str==null)||(str.trim().length()<1))
            return null;

        // A null pattern throws from the constructor, and that is not caught here.
        SimpleDateFormat df = new SimpleDateFormat ( sDateTimeFormate );
        Date date = null ;
        try {
            date = df.parse ( str );
        } catch (ParseException e) {
            // An unparsable string returns null, the same as a blank one.
            return null ;
        }finally {
            df = null ;
        }
        return date ;
    }
    /**
     * 功能：将日期转化为字符串
     * @param date　Date
     * @param sDateTimeFormate　字符串格式 例如: yyyy-MM-dd
     * @return 时间字符串
     */
    public static String DateToStr ( Date date,String sDateTimeFormate )  {
        if(date==null)
            return "";
        SimpleDateFormat df = null ;
        String sDate = null ;
        try {
            // A null or invalid pattern is caught and yields null, whereas a null date yields "".
            df = new SimpleDateFormat ( sDateTimeFormate );
            sDate = df.format ( date ) ;
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
            df = null ;
        }
        return sDate ;
    }
    /**
     * 功能：将时间Date转化为字符串
     * @param date　Date
     * @return 时间字符串 yyyy-MM-dd HH:mm:ss
     */
    public static String DateToStr ( Date date )  {
        if(date==null)
            return "";
        SimpleDateFormat df = null ;
        String sDate = null ;
        try {
            df = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss" );
            sDate = df.format ( date ) ;
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
            df = null ;
        }
        return sDate ;
    }

    /**
     * 功能：得到星期几 星期日	0
     * @param day 格式为yyyyMMdd
     * @return  星期几
     */
    public static String IntToDay ( int day )  {
        if(day==0)
            return "";
        String dayStr = "";
        String str = null;
        Date date = null;
        SimpleDateFormat sf = null;
        try {
            str = String.valueOf ( day );
            sf = new SimpleDateFormat ( "yyyyMMdd" );
            date = sf.parse ( str );
            // getDay counts from 0 for Sunday to 6 for Saturday, matching the cases below; an
            // unparsable number leaves "".
            day = date.getDay ( );

            switch (day){
                case 0:
                    dayStr="星期日";
                    break ;
                case 1:
                    dayStr="星期一";
                    break ;
                case 2:
                    dayStr="星期二";
                    break ;
                case 3:
                    dayStr="星期三";
                    break ;
                case 4:
                    dayStr="星期四";
                    break ;
                case 5:
                    dayStr="星期五";
                    break ;
                case 6:
                    dayStr="星期六";
                    break ;
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally{
            str = null;
            date = null;
            sf = null;
        }
        return dayStr;
    }
    /**
     * 功能：日期类加减运算,日期格式为24小时实际范围
     * @param days     指定的天数操作数，为正整数
     * @param operate  只能是"+"或"-",表示加法或减法
     * @param sDateTimeFormate 日期字符串格式 例如: yyyy-MM-dd
     * @return  计算后的时间字符串
     */
    public static String dayOperate(int days, String operate,String sDateTimeFormate){
        // A null operate throws NullPointerException; any symbol other than "+" or "-" returns "".
        if ( !operate.equals ( "+" ) && !operate.equals ( "-" ) )
            return "";
        SimpleDateFormat form = null;
        Calendar calendar = null;
        int day = 0;
        Date date = null ;
        String sDate = null;
        try {
            form = new SimpleDateFormat (sDateTimeFormate );
            calendar = Calendar.getInstance ( );
            day = calendar.get ( Calendar.DAY_OF_YEAR );
            if ( operate.equals ( "+" ) ){
                // Calendar is lenient, so a day past the year's end rolls into the next year: day
                // 360 plus 10 sets day 370. A negative days with "+" subtracts.
                calendar.set ( Calendar.DAY_OF_YEAR,day + days );
            }else if ( operate.equals ( "-" ) ){
                calendar.set ( Calendar.DAY_OF_YEAR,day - days );
            }

            date = calendar.getTime ( );
            sDate = form.format ( date );
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            form = null;
            calendar = null;
            date = null;
        }
        // Stays null if formatting failed, for example on a bad pattern.
        return sDate;
    }

    /**
     * 根据指定的指定的字符体计算其中包括的个数
     * @param	str	源字符串
     * @param	ch	指定的字符
     * @return	int 数量
     */
    public static int count ( String str, char ch )  {
        int count = 0;
        for ( int i = 0; i < str.length ( ); i++ )
            count = (str.charAt ( i ) == ch)?count+1:count;
        return count;
    }

    /**
     * 功能：字符串转整型
     * @param str
     * @return int
     */
    public static int StrToInt ( String str )  {
        if((str==null)||(str.trim().length()<1))
            return 0;
        // Only the blank check trims, so " 5" still throws NumberFormatException.
        return Integer.parseInt ( str );
    }

    /**
     * 功能：基本类型转字符串
     * @param sIn
     * @return
     */
    public static String IntToStr ( int sIn ) {
        return String.valueOf ( sIn );
    }

    /**
     * 功能：去除StringBuffer的差length位
     * @param Sql
     * @param length
     * @return
     */
    public static StringBuffer RemoveComma(StringBuffer Sql, int length) 
    {
        if((Sql==null)||(Sql.length()<1))
            return null ;
        if(length<1)
            return null ;
        // Deletes in place and returns the same buffer: "a,b," with length 1 becomes "a,b". A
        // length above the buffer's size throws StringIndexOutOfBoundsException.
        return Sql.delete ( Sql.toString ( ).length ()-length, Sql.toString ( ).length() );
    }
    
    /**
     * 功能：去除String的差length位
     * @param Sql
     * @param length
     * @return
     */
    public static String RemoveComma(String Sql, int length){
        if((Sql==null)||(Sql.length()<1))
            return "" ;
        if ( length < 1 )
            return "";
        // Unlike the buffer versions, invalid input gives "" rather than null.
        return Sql.substring ( 0, Sql.toString ( ).length ()-length );
    }

    /**
     * 功能：去除StringBuilder的差length位
     * @param Sql
     * @param length
     * @return
     * @throws Exception
     */
    public static StringBuilder RemoveComma(StringBuilder Sql, int length) throws Exception {
        if((Sql==null)||(Sql.length()<1))
            return null ;
        if(length<1)
            return null ;
        return Sql.delete ( Sql.toString ( ).length ()-length, Sql.toString ( ).length() );
    }

    // 时间的格式转换方法
    public static String strToDate1(String str, String sDateTimeFormate) { //yyyyMMdd
        if ((str == null) || (str.trim().length() < 1))
            return null;
        Calendar calendar = Calendar.getInstance();
        try {
            // The input must be yyyyMMdd. An unparsable value makes strToDate return null, setTime
            // then throws, and null is returned.
            calendar.setTime(strToDate(str, "yyyyMMdd"));
            return DateToStr( calendar.getTime(),sDateTimeFormate);
        } catch (Exception e) {
            return null;
        }
    }

    /**
	 * 功能：获得密钥
	 * @return
	 * @throws Exception
	 */
	public static String getSysKey() throws Exception {
		//读取配置文件
		Properties base = new Properties();
		InputStream in = null;
        String sValue = null;
		try {
			in = BaseUtil.class.getResourceAsStream("cpiepjar.properties");
			// If the file is absent the stream is null, load throws, the error is printed and null
			// is returned.
			base.load(in);
			 sValue = base.getProperty("SysKey");
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// close can throw IOException, which this method lets propagate.
			if (in!= null)
				in.close();
			base = null;
		}
		return sValue;
	}
	/**
	 * 功能：获得参数
	 * @param sKey属性KEY值
	 * @return
	 * @throws Exception
	 */
	public static String getValue(String sKey) throws Exception {
		//读取配置文件
		Properties base = new Properties();
		InputStream in = null;
        String sValue = null;
		try {
			in = BaseUtil.class.getResourceAsStream("cpiepjar.properties");
			// A missing key returns null.
			base.load(in);
			 sValue = base.getProperty(sKey);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (in!= null)
				in.close();
			base = null;
		}
		return sValue;
	}
	/**
	 * 功能：获取代理地址
	 * @return
	 * @throws Exception
	 */
	public static String getProxyUrl() throws Exception
	{
	    // The properties must define ProxyUrl1, ProxyUrl2 and ProxyUrl3, and one of them is chosen
	    // on each call.
	    return getValue("ProxyUrl"+getRandom());
	}
	/**
	 * 功能：字节解密
	 * @param str  加密后的字节
	 * @return 解密后的字符串
	 * @throws Exception
	 */
	public static String getDeCode(String str) throws Exception {
		if((str != null) && (str.trim().length() >= 1)){
			Encrypt oEn = null;
			try {
				oEn = new Encrypt();
				// Blank input returns "" without creating Encrypt; otherwise the trimmed text is
				// decrypted with SysKey, and errors are printed and rethrown.
				return oEn.decrypt(str.trim(), getSysKey());
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}finally{
				oEn = null;
			}
		}else{
			return "";
		}
	}
	/**
	 * 功能：将字符串加密
	 * @param str  字符串
	 * @return加密后的字符串
	 * @throws Exception
	 */
	public static String getEnCode(String str) throws Exception{
		if((str != null) && (str.trim().length() >= 1)){
			Encrypt oEn = null;
			try {
				oEn = new Encrypt();
				// Mirrors getDeCode: the text is trimmed, SysKey is the key, and errors are
				// printed and rethrown.
				return oEn.encrypt(str.trim(), getSysKey());
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}finally{
				oEn = null;
			}
		}else{
			return "";
		}
	}
	/**
	 * 功能：得到随机数1到3 当前不会大于3
	 * @return
	 */
	public static int getRandom()  {
        // Math.random() is below 1, so x rounds to an integer from 0 to 300 and the final else is
        // never reached. Raw values below 100.5 give 1, those below 200.5 give 2, and the rest
        // give 3; for example 0.3355 × 300 = 100.65 rounds to 101 and gives 2.
        BigDecimal x = new BigDecimal(Math.random()*300);
        x = x.setScale(0, BigDecimal.ROUND_HALF_UP);
        if(x.toBigInteger().intValue()<=100)
            return 1;
        else if(x.toBigInteger().intValue()>100&&x.toBigInteger().intValue()<=200)
            return 2;
        else if(x.toBigInteger().intValue()>200&&x.toBigInteger().intValue()<=300)
            return 3;
        else 
        	return 0;
	}
	/**
	 * 功能：将输入流转化为字符串
	 * @param inputStream
	 * @param encode 字符集类型
	 * @return
	 * @throws Exception
	 */
	public static String loadFile2String(InputStream inputStream,String encode) throws Exception {
        if ( inputStream == null )
            return "";
        
        StringBuilder builder = new StringBuilder();
       
        // An unsupported charset name, including "", throws UnsupportedEncodingException here.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,encode));
    
        String temp = "";
		try {
			while ((temp = reader.readLine()) != null) {
				// Every line gets "\n", so "\r\n" endings become "\n" and a last line without a
				// break gains one.
				builder.append(temp + "\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
			if(reader != null){
				// Closing the reader also closes the caller's stream.
				reader.close();
			}
			reader = null;
		}
        // A whitespace-only body yields the system error page in the given charset.
        if(builder.toString().trim().length() <= 0){
        	return BaseUtil.getSysErrorMsg(encode);
        }else{
        	return builder.toString();	
        }
	}
	
	/**
	 * 功能：读取超时时间
	 * @return
	 * @throws Exception
	 */
	public static int getReadTimeOut() throws Exception {
		//读取配置文件
		Properties base = new Properties();
		InputStream in = null;
        String sValue = null;
		try {
			in = BaseUtil.class.getResourceAsStream("cpiepjar.properties");
			base.load(in);
			 sValue = base.getProperty("ReadTimeOut");
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (in!= null)
				in.close();
			base = null;
		}
		// A missing or blank value yields 50000 ms; a non-numeric value throws
		// NumberFormatException to the caller.
		return BaseUtil.transNullToEmpty(sValue).equals("")?50000:Integer.parseInt(BaseUtil.transNullToEmpty(sValue));
	}
	/**
	 * 功能：连接超时时间
	 * @return
	 * @throws Exception
	 */
	public static int getConnectTimeout() throws Exception {
		//读取配置文件
		Properties base = new Properties();
		InputStream in = null;
        String sValue = null;
		try {
			in = BaseUtil.class.getResourceAsStream("cpiepjar.properties");
			base.load(in);
			 sValue = base.getProperty("ConnectTimeout");
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (in!= null)
				in.close();
			base = null;
		}
		// A missing or blank value yields 60000 ms; a non-numeric value throws as in
		// getReadTimeOut.
		return BaseUtil.transNullToEmpty(sValue).equals("")?60000:Integer.parseInt(BaseUtil.transNullToEmpty(sValue));
	}	
	/**
	 * 功能：返回错误信息
	 * @return
	 */
	public static String getErrorMsg(String encode)
	{
		// Login-expired page, with encode inserted as the meta charset.
		return "<html><head><title>错误信息</title><meta http-equiv=\"content-type\" content=\"text/html; charset="+encode+"\"></head><body><center>你的登录已失效，请重新登陆!</center></body></html>";
	}
	/**
	 * 功能：系统内部调整,请稍候返回错误信息
	 * @return
	 */
	public static String getSysErrorMsg(String encode)
	{
		return "<html><head><title>错误信息</title><meta http-equiv=\"content-type\" content=\"text/html; charset="+encode+"\"></head><body><center>对不起,系统调整中,请稍候再试!</center></body></html>";
	}	
	/**
	 * 功能：加密URL中的系统参数，并过滤其他参数
	 * @param sUrl
	 * @return
	 * @throws Exception
	 */
	public static String getDeCodeUrl(String sUrl) throws Exception 
	{
		if((sUrl == null) || (sUrl.trim().length() < 1))
		{
			return "";
		}else{
			 String[] str = null;
		     StringBuilder oStr = null;
		     String[] sTemp = null;
		     try 
		     {
				str = sUrl.split("&");
				
				if((str != null)&&(str.length > 0))
				{
					oStr = new StringBuilder();
					for(int i = 0; i < str.length; i++)
					{
						sTemp = BaseUtil.transNullToEmpty(str[i]).split("=");
						// String.split drops trailing empty strings, so "a=" and "flag" have one
						// part and "a=b=c" has three; all of these are dropped.
						if((sTemp != null)&&(sTemp.length == 2))
						{
							// checkStringIsEns returns false for system names, whose values are
							// encrypted and URL-encoded: "userId=abc" becomes "userId=" plus the
							// encoded ciphertext.
							if(!checkStringIsEns(sTemp[0]))
							{
								oStr.append(sTemp[0]+"=" + BaseUtil.UrlEncoder(BaseUtil.transNullToEmpty(BaseUtil.getEnCode(sTemp[1]))));
								oStr.append("&");
							}else
							{
								// The encrypt flag itself is never forwarded.
								if(!sTemp[0].equalsIgnoreCase("encrypt"))
								{
									// The value is decoded only to test it. If it contains %, =, \
									// or $, the name is kept with an empty value; otherwise the
									// raw value is URL-encoded. "q=x%3Dy" decodes to "x=y" and
									// becomes "q=", while "page=2" stays "page=2".
									oStr.append(sTemp[0]+"=" +  BaseUtil.UrlEncoder(checkUrlString(BaseUtil.UrlDecoder(BaseUtil.transNullToEmpty(sTemp[1])))?"":BaseUtil.transNullToEmpty(sTemp[1])));
									oStr.append("&");
								}
							}
						}
					}
					// Strips the trailing & in place; when nothing survived, the builder is empty
					// and "" is returned.
					if((oStr != null)&&(oStr.length() > 1))
					{
						BaseUtil.RemoveComma(oStr, 1);
					}				
					return oStr.toString();
				}else{
					return "";
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
				// Any failure, including encryption errors, returns "", which the servlet answers
				// with the system error page.
				return "";
			}finally{
				str = null;
			    sTemp = null;
			}
		}
	}
	/**
	 * 功能：保留非系统参数，并对其值进行URL编码
	 * @param sUrl
	 * @return
	 * @throws Exception
	 */
	public static String  getUrlDeCode(String sUrl) throws Exception
	{
		if((sUrl == null) || (sUrl.trim().length() < 1))
		{
			return "";
		}else{
			String[] str = null;
			   StringBuilder oStr = null;
			   String[] sTemp = null;
			   try {
				 	str = sUrl.split("&");
				 	if((str != null)&&(str.length > 0))
				 	{
				 		oStr = new StringBuilder();
						for(int i = 0; i < str.length; i++)
						{
							sTemp = transNullToEmpty(str[i]).split("=");
							if((sTemp != null)&&(sTemp.length == 2))
							{
								// The reverse filter keeps only non-system names; "encrypt" is not
								// excluded and values are not checked for %, =, \ or $. For
								// example, "userId=1&page=2" gives "page=2".
								if(checkStringIsEns(sTemp[0]))
								{
									oStr.append(sTemp[0]+"=" + UrlEncoder(transNullToEmpty(sTemp[1])));
									oStr.append("&");
								}
							}
						}
						if((oStr != null)&&(oStr.length() > 0))
						{
							// Errors here are printed and rethrown rather than turned into "".
							return BaseUtil.RemoveComma(oStr.toString(), 1);
						}else{
							return "";
						}
				 	}else{
				 		return "";
				 	}
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}finally{
					str = null;
					sTemp = null;
				}
		}
	}
	/**
	 * 功能：将http路径UTF-8统一加密 
	 * @param str
	 * @throws UnsupportedEncodingException 
	 */
	public static String  UrlEncoder(String str) throws UnsupportedEncodingException{
		if((str != null) && (str.trim().length() >= 1)){
			try {
		        // The value is trimmed first, and a space becomes "+".
		        return URLEncoder.encode(BaseUtil.transNullToEmpty(str), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw e;
			}
		}else{
			return "";
		}
	}
	/**
	 * 功能：判断参数是否不是系统参数，系统参数返回false
	 * @param Ens
	 * @return
	 */
	public static boolean checkStringIsEns(String Ens)
	{
		// Matching ignores case, so "USERID" counts as a system name. An empty name returns true,
		// and null throws NullPointerException.
		String[] sArry = new String[]{"sysId","roleId","intfId","userId",
							"userType","enCode","returnType","methodType"};
		if(!Ens.equals(""))
		{
			for(int i = 0; i < sArry.length; i++)
			{
				if(Ens.equalsIgnoreCase(sArry[i]))
				{
					return false;
				}
			}
			return true;
		}
		return true;
	}
	/**
	 * 功能：检查URL中是否有非法字符串 %,=,\,$
	 * @param sUrl
	 * @return
	 */
	public static boolean checkUrlString(String sUrl)
	{
		// Checked on the trimmed string; any one of the four characters returns true.
		if(BaseUtil.transNullToEmpty(sUrl).indexOf("%") != -1)
		{
			return true;
		}else if(BaseUtil.transNullToEmpty(sUrl).indexOf("=") != -1)
		{
			return true;
		}else if(BaseUtil.transNullToEmpty(sUrl).indexOf("\\") != -1)
		{
			return true;
		}else if(BaseUtil.transNullToEmpty(sUrl).indexOf("$") != -1)
		{
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 功能：解密UTF-8字符串
	 */
	public static String  UrlDecoder(String str) throws Exception{
		if((str != null) && (str.trim().length() >= 1)){
			try {
				// "+" decodes to a space, and a malformed % sequence throws
				// IllegalArgumentException.
				return URLDecoder.decode(BaseUtil.transNullToEmpty(str), "UTF-8");
			} catch (Exception e) {
				throw e;
			}
		}else{
			return "";
		}
	}
	 /**
	  * 功能：将字符串中大于255的字符转为HTML数字实体
	  * @param str
	  * @return
	  */
    public static String encode2HtmlUnicode ( String str )
    {
        if ( str == null )
            return "";
        
        // Sized for twice the input, since entities lengthen the text.
        StringBuilder sb = new StringBuilder ( str.length ( ) * 2 );
        for ( int i = 0; i < str.length ( ); i++ )
            sb.append ( encode2HtmlUnicode ( str.charAt ( i ) ) ) ;
        
        return sb.toString ( ) ;
    }
    /**
     * 功能：编码类型块对象主要要用在汉字显示 
     * @param ch
     * @return
     */
    public static String encode2HtmlUnicode ( char ch )
    {
        if ( ch > 255 )
        {
            // Characters above 255 become decimal entities: '中' is 0x4E2D, giving "&#20013;". A
            // surrogate pair becomes two separate entities.
            return "&#" + (ch & 0xffff) + ";" ;
        } else
        {
            return String.valueOf ( ch );
        }
    }
}
