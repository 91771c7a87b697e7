/*
 * Generates screen-size variants of the SDK's dimension resources. gen reads
 * values/xysdk_dimens.xml line by line and rescales each dimen value with factors chosen per
 * target. It collects the results in one StringBuilder per target folder, and every other line is
 * copied unchanged into all of them. After reading, five buffers are printed, and all of them are
 * written through writeFile into the matching values-* folders under PROJECT_PATH. main only runs
 * gen, so the tool is started as a plain Java program.
 */
package com.lorretra.xysdk.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * XYSDK dimen尺寸适配工具
 */

public class XyDimenTool {


    /**
     * Relative path, resolved against the working directory, so the tool must be started from the
     * project root.
     */
    private static final String PROJECT_PATH="./sdk/src/main/res/";

    public static void gen() {
        FileReader fr;
        BufferedReader br = null; //会比文件流去的更快

        File f = new File(PROJECT_PATH+"values/xysdk_dimens.xml");//定义一个file对象，用来初始化FileReader
        StringBuilder sw360=new StringBuilder();
        StringBuilder sw480=new StringBuilder();
        StringBuilder sw600=new StringBuilder();
        StringBuilder sw720=new StringBuilder();
        StringBuilder sw800=new StringBuilder();
        StringBuilder w820=new StringBuilder();
        StringBuilder sw300_port=new StringBuilder();

        try {
            System.out.println("生成不同分辨率：");
            fr = new FileReader(f);
            br = new BufferedReader(fr);//定义一个fileReader对象，用来初始化BufferedReader
            String line ="";
                while ((line = br.readLine()) != null) {
                    System.out.println(line);
                    if(line.contains("</dimen>")){
                        // Parsing expects one dimen per line with a two-character unit: for <dimen
                        // name="a">30dp</dimen>, preStr is <dimen name="a">, lastStr is dp</dimen>
                        // and realVal is 30.
                        String preStr= line.substring(0,line.indexOf(">") + 1);
                        String lastStr=line.substring(line.lastIndexOf("<") - 2);
                        Float realVal = Float.valueOf(line.substring(line.indexOf(">") + 1, line.indexOf("</dimen>") - 2));
                        // Matches "1600" anywhere on the line, in the name or the value. These
                        // entries are written as doubles: for 100, sw360 gets 63.0, sw480 gets
                        // round(53.33) = 53 minus 0.5, that is 52.5, and sw600 gets 40.0.
                        if(line.contains("1600")) {
                            double dpVal = Math.round(realVal * 0.53333333);
                            if (dpVal > 0.5) {
                                dpVal -= 0.5;
                            }

                            sw360.append(preStr).append((double) Math.round(realVal * 0.6333)).append(lastStr).append("\n");
                            sw480.append(preStr).append(dpVal).append(lastStr).append("\n");
                            sw600.append(preStr).append((double) Math.round(realVal * 0.4)).append(lastStr).append("\n");
                        }else if(line.contains("text_size_new") || line.contains("ticket") || line.contains("gift")){
                            sw360.append(preStr).append((int) Math.round(realVal * 0.7777)).append(lastStr).append("\n");
                            sw480.append(preStr).append((int) Math.round(realVal * 0.6666)).append(lastStr).append("\n");
                            sw600.append(preStr).append((int) Math.round(realVal * 0.5 )).append(lastStr).append("\n");
                        }else{
                            // Other entries keep their size in sw360, sw480 and sw600 but are
                            // rounded to whole numbers, so 12.5 becomes 13.
                            sw360.append(preStr).append((int) Math.round(realVal * 1.0)).append(lastStr).append("\n");
                            sw600.append(preStr).append((int) Math.round(realVal * 1.0)).append(lastStr).append("\n");
                            sw480.append(preStr).append((int) Math.round(realVal * 1.0)).append(lastStr).append("\n");
                        }
                        // Applied to every dimen: sw720 scales by 0.9 and the portrait buffer by
                        // 0.8, so 30 gives 27 and 24, while sw800 and w820 keep the source line
                        // verbatim.
                        sw720.append(preStr).append((int) Math.round(realVal * 0.9)).append(lastStr).append("\n");
                        sw800.append(line).append("\n");
                        w820.append(line).append("\n");
                        sw300_port.append(preStr).append((int) Math.round(realVal * 0.8)).append(lastStr).append("\n");

                    }else{
                        sw360.append(line).append("\n");
                        sw480.append(line).append("\n");
                        sw600.append(line).append("\n");
                        sw720.append(line).append("\n");
                        sw800.append(line).append("\n");
                        w820.append(line).append("\n");
                        sw300_port.append(line).append("\n");
                    }

                }
            br.close();
            System.out.println("<!--  s360 -->");
            System.out.println(sw360);
            System.out.println("<!--  sw480 -->");
            System.out.println(sw480);
            System.out.println("<!--  sw600 -->");
            System.out.println(sw600);
            System.out.println("<!--  sw720 -->");
            System.out.println(sw720);
            System.out.println("<!--  sw800 -->");
            System.out.println(sw800);

            // All three portrait folders receive the same 0.8-scaled content.
            writeFile(PROJECT_PATH + "values-sw300dp-port" + "/xysdk_dimens.xml", sw300_port.toString());
            writeFile(PROJECT_PATH + "values-sw480dp-port" + "/xysdk_dimens.xml", sw300_port.toString());
            writeFile(PROJECT_PATH+"values-sw600dp-port"+"/xysdk_dimens.xml",sw300_port.toString());
            writeFile(PROJECT_PATH+"values-sw360dp"+"/xysdk_dimens.xml",sw360.toString());
            writeFile(PROJECT_PATH+"values-sw480dp"+"/xysdk_dimens.xml",sw480.toString());
            writeFile(PROJECT_PATH+"values-sw600dp"+"/xysdk_dimens.xml",sw600.toString());
            writeFile(PROJECT_PATH+"values-sw720dp"+"/xysdk_dimens.xml",sw720.toString());
            writeFile(PROJECT_PATH+"values-sw800dp"+"/xysdk_dimens.xml",sw800.toString());
            writeFile(PROJECT_PATH+"values-w820dp"+"/xysdk_dimens.xml",w820.toString());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(br!=null){
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Overwrites fileName. The folder must already exist, otherwise FileWriter throws and the
     * error is only printed. println adds one more newline after the content.
     */
    public static void writeFile(String fileName,String content){
        PrintWriter out = null;
        try {
            out = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
            out.println(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (out != null) {
            out.close();
        }
    }

    public static void main(String[] args){
        gen();
    }


}
