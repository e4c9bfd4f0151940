/*
 * Shows the keyword details passed in the launching Intent inside a WebView. On creation it sets
 * up a toolbar with an up button and vibrates once for 500 ms. It then strips a fixed search-URL
 * prefix from the content extra. Content and the other five extras are URL-encoded as query
 * parameters after a base address that carries MainActivity's fid, and that link is loaded with
 * JavaScript, DOM storage and multiple windows enabled. The up button returns to MainActivity.
 */
package com.talbemex.dlsp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MenuItem
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val toolbar: Toolbar = findViewById(R.id.webViewtoolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // VibrationEffect exists only from API 26 (O); older devices use the duration-only vibrate
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else v.vibrate(500)

        var content = intent.getStringExtra("content")
        val title = intent.getStringExtra("title")
        val subTitle = intent.getStringExtra("subTitle")
        val thumbnailUrl = intent.getStringExtra("thumbnailUrl")
        val category = intent.getStringExtra("category")
        val payload = intent.getStringExtra("payload")


        val main_address = "https://keyword-server.example/dlsp_keyword/?fid="+MainActivity.fid

//        구글 검색 URL 접두어를 제거하여 검색어만 남김
        if (content!!.indexOf("google") >= 0) {
            // Reached only when content contains "google"; the content extra must be non-null or
            // the !! above throws.
            val findtoken : String= "https://www.google.com/search?q="
            var replacetoken :String = ""

            // Removes every case-sensitive occurrence of the prefix. Example: a 36-character
            // content made of the prefix followed by "cats" gives j = 0 and capacity 4. Nothing is
            // appended before the match, i jumps to 32, no further match is found, and "cats" is
            // appended.
            var j = content.indexOf(findtoken, 0, false)
            if (j >= 0) {
                val capacity = content.length - findtoken.length + replacetoken.length
                if (capacity < 0) {
                    throw OutOfMemoryError()
                }
                val builder = StringBuilder(capacity)
                var i = 0
                do {
                    builder.append(content, i, j).append(replacetoken)
                    i = j + findtoken.length
                    if (j >= content.length) break
                    j = content.indexOf(findtoken, i, false)
                } while (j > 0)
                builder.append(content, i, content.length)
                content = builder.toString()
            }
        }else{
            // Content without "google" is kept as the same text.
            content = String.format("%s",content)
        }

        //        텍스트 및 변수를 전송하기 위한 변수 설정역할을 함
        val complete_link = String.format("%s&keyword=%s&k1=%s&k2=%s&k3=%s&k4=%s&k5=%s",main_address,
            Uri.encode(content),Uri.encode(title),Uri.encode(subTitle),Uri.encode(thumbnailUrl),Uri.encode(category),Uri.encode(payload))

        val webView = findViewById<WebView>(R.id.nav_WebView)
        // A plain WebViewClient keeps navigation inside this WebView, and the WebChromeClient
        // handles browser UI callbacks such as JavaScript dialogs.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()

//        WebView 설정
        val webSettings = webView.settings
        // Wide viewport together with overview mode lays the page out at its declared viewport
        // width and zooms out to fit the screen.
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.domStorageEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.javaScriptEnabled = true
        webSettings.setSupportMultipleWindows(true)

//        지정된 설정과 웹뷰 자체설정과 변수위치를 입력하여 웹뷰 실행
        webView.loadUrl(complete_link)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar up arrow starts MainActivity and finishes this activity; the superclass
        // result is still returned.
        if (id == android.R.id.home){
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
