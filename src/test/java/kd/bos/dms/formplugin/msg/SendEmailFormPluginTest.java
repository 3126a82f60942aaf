/*
 * Drives the dms_sendemail form through a FormConsole over data loaded from test.json. Printed
 * output is captured as the form's output, and both it and the form model are checked. Each test
 * starts with sm_salorder bill 100 opened in setup. Mails that are sent go to an in-process
 * GreenMail SMTP server, whose received messages show what was delivered.
 */
package kd.bos.dms.formplugin.msg;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.form.DataModel;
import kd.bos.form.FormConsole;
import kd.bos.servicehelper.DataStore;

class SendEmailFormPluginTest {
    /**
     * The asserted message counts, 0 in one test and 9 in another, only hold if the server's
     * mailbox contains just the current test's mails.
     */
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private FormConsole console;
    private DataModel model;

    @BeforeEach
    void open() throws Exception {
        // Redirection must come before opening the form, or what opening prints would go to the
        // real console instead of out.
        System.setOut(new PrintStream(out, true, UTF_8));
        // The data must be loaded before open, because opening the form already reads templates,
        // channels and the bill.
        DataStore.load("src/test/resources/test.json");
        open(100L);
    }

    @AfterEach
    void restore() {
        System.setOut(stdout);
    }

    /**
     * Replaces both console and model, so a test can reopen the form on another bill, as the
     * bill-101 test does.
     */
    private void open(long billId) throws Exception {
        console = new FormConsole("dms_sendemail", Map.of("entityId", "sm_salorder", "id", billId, "appId", "dms"));
        model = console.view.getModel();
    }

    /**
     * The buffer is reset first, so the returned text holds only these commands' output and not
     * earlier output.
     */
    private String run(String... commands) {
        out.reset();
        for (String command : commands) {
            console.exec(command);
        }
        return out.toString(UTF_8);
    }

    @Test
    void openingAppliesTheUsersDefaultTemplate() {
        // Reads out without calling run, so it sees what opening the form printed.
        String shown = out.toString(UTF_8);
        assertTrue(shown.contains("combo sender: [Sales（sales@example.com）=ch1]"), shown);
        assertTrue(shown.contains("combo printtpl: [Order print=7]"), shown);
        assertFalse(shown.contains("tip:"), shown);
        assertEquals("ch1", model.getValue("sender"));
        assertEquals("Order ${billno}", model.getValue("title"));
        assertEquals("pdfbill", model.getValue("filetype"));
        assertEquals("7", model.getValue("printtpl"));
        assertEquals(true, model.getValue("issendpdf"));
        assertEquals(true, model.getValue("issendbill"));
        assertEquals(3, model.getEntryEntity("recipiententry").size());
        assertEquals("Acme", model.getValue("relatedername", 0));
        assertEquals("buyer@acme.example", model.getValue("recipientemail", 0));
        // The bill's one attachment is listed exactly once, with the keys getBillAttachmentInfo
        // builds.
        assertTrue(run("show").contains("attachment [{attPkId=500, name=a.txt, url=src/test/resources/a.txt}]\n"), "merged once");
    }

    @Test
    void chosenTemplateReplacesTheDefaultAndSurvivesRefresh() {
        String shown = run("item tplselect");
        // The picker offers templates 10 and 11 but not 12.
        assertTrue(shown.contains("msg_template_email {id=10") && shown.contains("msg_template_email {id=11"), shown);
        assertFalse(shown.contains("id=12"), shown);
        shown = run("close tplselect 11");
        assertTrue(shown.contains("tip: 请admin在个人头像"), shown);
        assertEquals("By ${creator}", model.getValue("title"));
        assertEquals("xls", model.getValue("filetype"));
        assertEquals(true, model.getValue("issendexcel"));
        assertEquals("Admin", model.getValue("relatedername", 0));
        // The template's channel ch2 must still be selected after the view is refreshed.
        console.view.updateView();
        assertEquals("ch2", model.getValue("sender"));
    }

    @Test
    void templateManagementListOpens() {
        String shown = run("item tplmanage");
        assertTrue(shown.contains("form bos_list caption=邮件模板管理 {hasRight=false, showTitle=true, appId=dms, msgentity=sm_salorder, category=email}"), shown);
    }

    @Test
    void templateEditorTakesPlainKeysAndReturnsTheTemplate() {
        String shown = run("click content");
        assertTrue(shown.contains("form wf_emailcontent_email caption=模板内容"), shown);
        // The editor receives the masking fields and the title keyed by locale, plus dmsKey naming
        // the field it was opened from.
        assertTrue(shown.contains("\"emailDesenscontent\":{\"zh_CN\":\"***\"}"), shown);
        assertTrue(shown.contains("\"emailIsdesens\":{\"zh_CN\":\"1\"}"), shown);
        assertTrue(shown.contains("\"emailTitle\":{\"zh_CN\":\"Order ${billno}\"}") && shown.contains("dmsKey=content"), shown);
        // Closing the editor with plain locale maps writes title and content. msgtemplate's zh_CN
        // value then holds them as a JSON object of plain strings.
        run("close msgtemplate json:{\"emailTitle\":{\"zh_CN\":\"T\"},\"emailContent\":{\"zh_CN\":\"C\"}}");
        assertEquals("T", model.getValue("title"));
        assertEquals("C", model.getValue("content"));
        assertEquals("{\"emailTitle\":\"T\",\"emailContent\":\"C\"}", ((Map<?, ?>) model.getValue("msgtemplate")).get("zh_CN"));
    }

    @Test
    void emailViewResolvesPlaceholders() {
        String shown = run("item viewemail");
        // billno resolves to SO-100 and the unknown ${nope} is kept, as parseTplContent does.
        assertTrue(shown.contains("form dms_emailview caption=null {title=Order SO-100, content=Dear Acme: 加急 250 ${nope}}"), shown);
    }

    @Test
    void printPreviewNeedsFileTypeAndTemplate() throws Exception {
        String shown = run("click printview");
        // Everything after "url: " is taken as the file URI of the written preview.
        String url = shown.substring(shown.indexOf("url: ") + 5).trim();
        assertTrue(url.endsWith(".pdf"), shown);
        String printed = Files.readString(Path.of(URI.create(url)));
        assertTrue(printed.startsWith("Order print\n") && printed.contains("billno: SO-100"), printed);
        // With filetype blanked, preview stops with a tip instead of printing.
        assertTrue(run("set filetype ", "click printview").contains("tip: 请先选择附件类型和套打模板。"));
    }

    @Test
    void recipientPickersFillTheClickedRow() {
        String shown = run("cell 0", "click relatedername");
        // The party picker gets the bill's candidates as a JSON list of Recipient.
        assertTrue(shown.contains("form dms_emailrecipient caption=null {relatedername=[{\"email\":\"buyer@acme.example\",\"recipientId\":1,\"recipientName\":\"Acme\""), shown);
        run("close relatedername {\"recipientId\":1,\"recipientName\":\"Acme Ltd\",\"contacts\":\"Buyer\",\"email\":\"b@acme.example\"}");
        assertEquals("Acme Ltd", model.getValue("relatedername", 0));
        assertEquals("b@acme.example", model.getValue("recipientemail", 0));
        shown = run("click recipientcontacts");
        // The contacts picker gets Tuple values serialized with item1 and item2.
        assertTrue(shown.contains("recipientcontacts=[{\"item1\":\"Alice\",\"item2\":\"alice@acme.example\"}]"), shown);
        run("close recipientcontacts {\"contacts\":\"Alice\",\"email\":\"alice@acme.example\"}");
        assertEquals("Alice", model.getValue("recipientcontacts", 0));
        assertEquals("alice@acme.example", model.getValue("recipientemail", 0));
        // Choosing a contact changes contacts and email but keeps the chosen party's name.
        assertEquals("Acme Ltd", model.getValue("relatedername", 0));
    }

    @Test
    void contactsAreNotOfferedWithoutALookupParty() {
        // Row 1 is a customize row, so neither picker opens a form.
        assertFalse(run("cell 1", "click recipientcontacts", "click relatedername").contains("form"), "customize");
        // Row 0 with party id 0 offers no contacts.
        run("cell 0", "set relatederid 0 0");
        assertFalse(run("click recipientcontacts").contains("form"), "no party");
        // Template 11's first row is of type bos_user, which offers no contacts.
        run("item tplselect", "close tplselect 11", "cell 0");
        assertFalse(run("click recipientcontacts").contains("form"), "bos_user");
    }

    @Test
    void changingRecipientTypeResetsTheRow() {
        // Changing the type resets the id to 0 and the three text fields to a single space.
        run("set recipientype bos_user 0");
        assertEquals(0L, model.getValue("relatederid", 0));
        assertEquals(" ", model.getValue("relatedername", 0));
        assertEquals(" ", model.getValue("recipientcontacts", 0));
        assertEquals(" ", model.getValue("recipientemail", 0));
    }

    @Test
    void pdfAndExcelExcludeEachOther() {
        // Ticking one of pdf and excel clears the other; filetype becomes "bill" plus the ticked
        // kind, or just "bill" when neither is ticked.
        run("set issendexcel true");
        assertEquals("billxls", model.getValue("filetype"));
        assertEquals(false, model.getValue("issendpdf"));
        run("set issendpdf true");
        assertEquals("billpdf", model.getValue("filetype"));
        assertEquals(false, model.getValue("issendexcel"));
        run("set issendpdf false");
        assertEquals("bill", model.getValue("filetype"));
    }

    @Test
    void billAttachmentsAreMergedAndRemoved() {
        // Turning issendbill off removes the bill's files. Turning it back on adds them after the
        // uploaded pom.xml.
        assertTrue(run("set issendbill false", "show").contains("attachment []"));
        String shown = run("upload pom.xml", "set issendbill true", "show");
        assertTrue(shown.contains("attachment [{attPkId=pom.xml, name=pom.xml, url=pom.xml}, {attPkId=500, name=a.txt"), shown);
        assertTrue(run("set issendbill false", "show").contains("attachment [{attPkId=pom.xml, name=pom.xml, url=pom.xml}]"));
    }

    @Test
    void sendMailsTheResolvedBillWithItsFiles() throws Exception {
        String shown = run("upload pom.xml", "item sendemail");
        assertTrue(shown.contains("success: 邮件发送成功。") && shown.contains("log: dms sm_salorder 发送邮件 status=1"), shown);
        MimeMessage[] mails = greenMail.getReceivedMessages();
        // GreenMail keeps one copy per recipient, so one send to a To, a Cc and a Bcc address
        // gives three messages.
        assertEquals(3, mails.length, "to, cc and bcc");
        assertEquals("Order SO-100", mails[0].getSubject());
        assertEquals("buyer@acme.example", mails[0].getHeader("To", ","));
        assertEquals("Boss <boss@example.com>", mails[0].getHeader("Cc", ","));
        String whole = GreenMailUtil.getWholeMessage(mails[0]);
        // The mail carries the printed SO-100.pdf, the bill's a.txt and the uploaded pom.xml.
        assertTrue(whole.contains("Dear Acme") && whole.contains("filename=SO-100.pdf") && whole.contains("filename=a.txt")
                && whole.contains("filename=pom.xml"), whole);
    }

    @Test
    void sendStopsAtEachValidationInOrder() {
        // Clearing the print template makes the print check the last one reached in this sequence.
        model.setValue("printtpl", null);
        // The double space sets an empty value on row 0.
        run("set title ", "set content ", "set recipientemail  0");
        // Each send stops at the first failing check, in this order: title, content, recipient
        // email, email format, print template.
        assertTrue(run("item sendemail").contains("tip: 邮件主题不能为空。"));
        assertTrue(run("set title T", "item sendemail").contains("tip: 邮件正文不能为空。"));
        assertTrue(run("set content C", "item sendemail").contains("tip: 未设置收件人邮箱"));
        assertTrue(run("set recipientemail bad@x 0", "item sendemail").contains("tip: 邮箱格式不正确。bad@x"));
        assertTrue(run("set recipientemail a@b.cn 0", "item sendemail").contains("tip: 请选择套打模板。"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    void sendRefusesBillFilesWhenTheBillHasNone() throws Exception {
        // Bill 101 has no attachments, so a send with bill files turned on is refused.
        open(101L);
        assertTrue(run("item sendemail").contains("tip: 单据附件为空，请确认后再发送。"));
    }

    @Test
    void onlySuccessfulSendsCountTowardsTheLimitOfThree() {
        // A send through ch2 fails, logs status=0 and is not counted. The three sends through ch1
        // that follow all succeed without a tip.
        String shown = run("set sender ch2", "item sendemail");
        assertTrue(shown.contains("tip: 邮件发送失败") && shown.contains("status=0"), shown);
        assertFalse(run("set sender ch1", "item sendemail", "item sendemail", "item sendemail").contains("tip:"));
        // The fourth successful send on the page is refused.
        assertTrue(run("item sendemail").contains("tip: 当前页面已达发送上限"));
        // Three successful sends to three recipients each give 9 messages.
        assertEquals(9, greenMail.getReceivedMessages().length);
    }
}
