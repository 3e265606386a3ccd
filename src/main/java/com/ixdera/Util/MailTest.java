/*
 * Sends one test message by passing a fixed SMTP host, sender, recipient, subject, body and login
 * to MailUtil.send.
 */
package com.ixdera.Util;

public class MailTest {

	public static void main(String[] args) {
        String smtp = "smtp.sina.com";  
        String from = "mailuser@mail.example";  
        String to = "receiver@mail.example";  //收件人  
        String subject = "邮件主题";  
        String content = "邮件内容-----jkljk----";  
        String username = "mailuser";  //登陆邮件发送服务器的用户名和密码  
        String password = "YOUR_PASSWORD";  
        
        MailUtil.send(smtp, from, to, subject, content, username, password);
    } 

}
